package com.dalvelia.thirdparty.daldelor.services.web.wado;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to map non-standard contentTypes to their standard counterparts for grace-full downward compatibility. 
 */
public class GraceFullContentTypeHandling {
	
	/**
	 * Keys match exactly and are case-sensitive, so "IMAGE/JPG" passes through unchanged.
	 */
	protected final static Map<String, String> mapping = new HashMap<>();

	static {
		GraceFullContentTypeHandling.mapping.put("image/jpg", "image/jpeg");
	}
	
	/**
	 * Map the contentType to another contentType, if existing. If contentType can't be mapped, it is returned as is.
	 * 
	 * @param  contentType
	 * @return the mapped contentType, or contentType itself.
	 */
	public static String mapContentType(String contentType) {
		// A null contentType finds no entry and is returned as null.
		String mapped = mapping.get(contentType);
		if ( mapped != null ) return mapped;
		return contentType;
	}
}
