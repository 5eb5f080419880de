/*
 * Runs a PIX query client and a PDQ query client against local servers that answer from one shared
 * patient table. It checks identity cross-references, demographics, unknown patients and an
 * unreachable server.
 */
package com.dalvelia.ihe.pix.query;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelia.ihe.pdq.query.PdqQueryServer;
import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.server.IheServerExceptionHttpError;
import com.dalvelia.stubs.ihe.PatientTable;
import com.dalvelia.stubs.ihe.PdqSupplierStandIn;
import com.dalvelia.stubs.ihe.PixManagerStandIn;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PixPdqQueryTest
{
	static final PatientTable Table = new PatientTable(List.of(
		"4711|1.2.3.10|X-1|1.2.3.20|Muster|Max|19700101|M",
		"P-9|1.2.3.11|X-1|1.2.3.20|Muster|Max|19700101|M"));
	static PixManagerStandIn pixManager = new PixManagerStandIn(Table);
	static PdqSupplierStandIn pdqSupplier = new PdqSupplierStandIn(Table);
	static PixQueryServer pix;
	static PdqQueryServer pdq;

	@BeforeAll
	static void start() throws Exception
	{
		String pixUrl = pixManager.start(0), pdqUrl = pdqSupplier.start(0);
		// The config is a lambda that answers only the url key and gives null for any other.
		pix = new PixQueryServer(key -> "url".equals(key) ? pixUrl : null);
		pdq = new PdqQueryServer(key -> "url".equals(key) ? pdqUrl : null);
	}

	@AfterAll
	static void stop() { pixManager.stop(); pdqSupplier.stop(); }

	static PixPatientId local(String id) { return new PixPatientId(id, PixDomain.get("1.2.3.10")); }

	@Test
	void pixCrossReferencesToTheAffinityDomainId() throws Exception
	{
		PixPatientId[] ids = pix.query(local("4711"), PixDomain.get("1.2.3.20"));
		assertEquals(1, ids.length);
		assertEquals("X-1", ids[0].getId());
		assertEquals("1.2.3.20", ids[0].getDomain().getId());
		// without a data source every other identity of the patient comes back
		assertEquals(2, pix.query(local("4711")).length);
		// For an unknown id PIX gives an empty array, while PDQ below gives null.
		assertEquals(0, pix.query(local("unknown"), PixDomain.get("1.2.3.20")).length);
	}

	@Test
	void pdqReturnsIdsAndDemographics() throws Exception
	{
		PixPdqPatient p = pdq.query(local("4711"));
		// The three ids are the queried id plus its two cross-referenced ids from the table.
		assertEquals(3, p.getPatientIds().length);
		assertEquals("Muster", p.getDemographics().getFamilyName());
		assertEquals("Max", p.getDemographics().getGivenName());
		assertEquals("19700101", p.getDemographics().getBirthDate());
		assertEquals("M", p.getDemographics().getSex());
		assertNull(pdq.query(local("unknown")));
	}

	@Test
	void serverDownIsAnHttpError() throws Exception
	{
		int port;
		// Binding port 0 and closing the socket at once leaves a port with nothing listening, so
		// the connection fails and must come back as an HTTP error.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		String down = "http://127.0.0.1:" + port + "/pix";
		assertThrows(IheServerExceptionHttpError.class, () -> new PixQueryServer(key -> down).query(local("4711")));
	}
}
