package com.dalvelia.ihe.codeserver.appc;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelia.stubs.ihe.AppcCodeServerStandIn;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AppcCodeQueryServerTest
{
	@Test
	void answersTheCodesOfAProcedureCode() throws Exception
	{
		AppcCodeServerStandIn server = new AppcCodeServerStandIn(List.of(
			"CTTHOR|appcModalities|1.2.3.1|1|CT", "CTTHOR|appcAnatomies|1.2.3.4|3.2|Thorax"));
		String url = server.start(0);
		try
		{
			AppcCodeQueryServer client = new AppcCodeQueryServer(new AppcCodeQueryServerCfg(Map.of("url", url)));
			Map<String, String[]> codes = client.query("CTTHOR");
			assertEquals(2, codes.size());
			assertArrayEquals(new String[] {"1.2.3.4", "3.2", "Thorax"}, codes.get("appcAnatomies"));
			assertTrue(client.query("UNKNOWN").isEmpty());
		}
		finally
		{
			server.stop();
		}
	}
}
