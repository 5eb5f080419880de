/*
 * Checks that IheEnvironment builds its service clients from the services named in an
 * XDSDeviceExtension. A required piece missing from the configuration must make the constructor
 * throw a ConfigurationException whose message starts by naming what is missing.
 */
package com.dalvelia.arc.handler.xds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.arc.handler.config.xds.IHEService;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;

import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.conf.api.ConfigurationException;
import org.junit.jupiter.api.Test;

class IheEnvironmentTest {

	/**
	 * Each named service gets a local URL ending in its name. Only xdsregistry also gets
	 * ihePatientIdDomain, which the environment requires.
	 */
	static XDSDeviceExtension xdsDE(String... names) {
		XDSDeviceExtension xdsDE = new XDSDeviceExtension();
		for (String name : names) {
			Map<String, String> cfg = new HashMap<String, String>();
			cfg.put("url", "http://localhost:8080/" + name);
			if (name.equals("xdsregistry")) {
				cfg.put("ihePatientIdDomain", "1.2.40.0.10.1");
			}
			xdsDE.addIHEService(new IHEService(name, cfg));
		}
		return xdsDE;
	}

	@Test
	void servicesFromTheDeviceExtension() throws Exception {
		// With a PDQ supplier and no PIX manager, srvPix stays null. Store uses its own xdsstore
		// URL. Storno and retrieve have no entry of their own, so they fall back to xdsrepository,
		// as the URL and toString checks show.
		IheEnvironment env = new IheEnvironment(xdsDE("pdqsupplier", "xdsregistry", "xdsrepository", "xdsstore", "appccodeserver"));
		assertNull(env.srvPix);
		assertEquals("http://localhost:8080/pdqsupplier", env.srvPdq.getUrl());
		assertEquals("http://localhost:8080/xdsstore", env.srvXdsRepSto.getUrl());
		assertEquals("http://localhost:8080/xdsrepository", env.srvXdsStorno.getUrl());
		assertEquals("1.2.40.0.10.1", env.xdsPatientIdDomain);
		assertNotNull(env.srvAppcCodeServer);
		assertNull(env.srvA2R2);
		assertTrue(env.toString().contains("XDS-REP-RETRIE: http://localhost:8080/xdsrepository"));
		assertTrue(env.toString().contains("PIX:            Not available"));
	}

	@Test
	void eachMissingPieceIsAConfigurationError() {
		// Each case leaves out one requirement. A storno source is still required when retrieve,
		// store, delete and update are all given without xdsrepository.
		assertMissing("Either PIX Manager or PDQ Supplier", xdsDE("xdsregistry", "xdsrepository"));
		assertMissing("XDS Registry not configured", xdsDE("pixmanager", "xdsrepository"));
		assertMissing("XDS-Repository-Retrieve or XDS-Repository", xdsDE("pixmanager", "xdsregistry"));
		assertMissing("XDS-Repository-Storno or XDS-Repository",
				xdsDE("pixmanager", "xdsregistry", "xdsretrieve", "xdsstore", "xdsdelete", "xdsupdate"));
		// Adding a second xdsregistry without ihePatientIdDomain makes the domain missing.
		XDSDeviceExtension noDomain = xdsDE("pixmanager", "xdsrepository");
		noDomain.addIHEService(new IHEService("xdsregistry", Map.of("url", "http://localhost:8080/reg")));
		assertMissing("PatientId Domain for XDS not configured", noDomain);
		// An a2r2server entry with an empty configuration fails construction instead of being
		// ignored.
		XDSDeviceExtension badA2R2 = xdsDE("pixmanager", "xdsregistry", "xdsrepository");
		badA2R2.addIHEService(new IHEService("a2r2server", Map.of()));
		assertThrows(ConfigurationException.class, () -> new IheEnvironment(badA2R2));
	}

	/**
	 * Matches by message prefix and passes the full message, so a failure shows what was thrown.
	 */
	static void assertMissing(String message, XDSDeviceExtension xdsDE) {
		ConfigurationException e = assertThrows(ConfigurationException.class, () -> new IheEnvironment(xdsDE));
		assertTrue(e.getMessage().startsWith(message), e.getMessage());
	}
}
