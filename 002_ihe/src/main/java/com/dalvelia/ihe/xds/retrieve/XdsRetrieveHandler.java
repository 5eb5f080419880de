package com.dalvelia.ihe.xds.retrieve;

/**
 * Receives each document a Retrieve Document Set (ITI-43) returns.
 */
public interface XdsRetrieveHandler
{
	public void handleDocument(String documentUniqueId, String mimeType, byte[] document) throws Exception;
}
