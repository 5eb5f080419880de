/*
 * Sends a values map through A2R2Client to a local receiver and checks that only configured keys
 * arrive. It then checks that a wrong URL path is reported as an HTTP error.
 */
package com.dalvelia.ihe.a2r2;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelia.ihe.server.IheServerExceptionHttpError;
import com.dalvelia.stubs.ihe.A2R2ReceiverStandIn;

import java.util.Map;

import org.junit.jupiter.api.Test;

class A2R2ClientTest
{
	@Test
	void receiverHoldsExactlyTheFilteredValues() throws Exception
	{
		A2R2ReceiverStandIn receiver = new A2R2ReceiverStandIn();
		// Port 0 lets the receiver take any free port; the URL it returns goes into the client
		// config.
		String url = receiver.start(0);
		try
		{
			A2R2ValuesMap config = new A2R2ValuesMap();
			config.addResourceItem("Dicom", "study_instance_uid", null);
			config.addResourceItem("Metadata", "result", "0");
			A2R2ValuesMap values = new A2R2ValuesMap();
			values.setAndApplyValuesConfig(config.getValues());
			values.addResourceItem("Dicom", "study_instance_uid", "1.2.3");
			// This key is not in the config, so it must be missing from what the receiver gets.
			values.addResourceItem("Dicom", "not_configured", "x");

			new A2R2Client(new A2R2ClientCfg(Map.of("url", url))).send(values, "1.2.3");

			assertEquals(1, receiver.getReceived().size());
			A2R2ReceiverStandIn.Received got = receiver.getReceived().get(0);
			assertEquals("1.2.3", got.contextId);
			// result 0 comes only from the config seed, since no value is added for it here.
			assertEquals(Map.of("Dicom", Map.of("study_instance_uid", "1.2.3"), "Metadata", Map.of("result", "0")), got.values);

			// a wrong path is an HTTP error
			A2R2Client wrong = new A2R2Client(new A2R2ClientCfg(Map.of("url", url.replace("/a2r2", "/other"))));
			assertThrows(IheServerExceptionHttpError.class, () -> wrong.send(values, null));
		}
		finally
		{
			receiver.stop();
		}
	}
}
