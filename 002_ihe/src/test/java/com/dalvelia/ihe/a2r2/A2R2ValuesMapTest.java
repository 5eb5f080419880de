/*
 * Checks how a config seeds a values map, how later values meet the seeds, and how filtering keeps
 * only configured keys.
 */
package com.dalvelia.ihe.a2r2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class A2R2ValuesMapTest {

	@Test
	void seedsOverridesAndFiltersByConfig() {
		A2R2ValuesMap config = new A2R2ValuesMap();
		config.addResourceItem("Transaction", "message_type", "");
		config.addResourceItem("Transaction", "message_event", "A-Store");
		config.addResourceItem("Dicom", "code", null);

		A2R2ValuesMap values = new A2R2ValuesMap();
		values.setAndApplyValuesConfig(config.getValues());
		values.addResourceItem("Transaction", "message_type", "DICOM");
		values.addResourceItem("Transaction", "message_event", "C-Store");
		values.addResourceItem("Transaction", "hihi", "lala");
		values.addResourceItems("Dicom", "code", new String[] { "a", "b", "c" });

		Map<String, Map<String, String>> filtered = values.getValuesFiltered(config.getValues());

		// The empty seed for message_type gives way to DICOM, but the seeded A-Store is kept over
		// the later C-Store, and hihi is dropped as unconfigured.
		assertEquals(Map.of("message_type", "DICOM", "message_event", "A-Store"), filtered.get("Transaction"));
		// Three values under one key are stored as code, code0 and code1.
		assertEquals(Map.of("code", "a", "code0", "b", "code1", "c"), filtered.get("Dicom"));

		// The extra true argument forces the override that the plain call above did not make.
		values.addResourceItem("Transaction", "message_event", "C-Store", true);
		assertEquals("C-Store", values.getResourceItem("Transaction", "message_event"));
	}

	@Test
	void delimiterModeJoinsAndFilterChainStopsAtGap() {
		A2R2ValuesMap values = new A2R2ValuesMap();
		values.addResourceItems("Dicom", "mod", new String[] { "CT", "MR" }, A2R2ValuesMap.MultiValueMode.DELIMITER);
		assertEquals("CT,MR", values.getResourceItem("Dicom", "mod"));

		values.addResourceItem("Dicom", "code", "a");
		values.addResourceItem("Dicom", "code0", "b");
		values.addResourceItem("Dicom", "code2", "d");
		Map<String, Map<String, String>> config = Map.of("Dicom", Map.of("code", ""));
		// Filtering follows code, code0, code1 and stops at the missing code1, so code2 is
		// dropped.
		assertEquals(Map.of("code", "a", "code0", "b"), values.getValuesFiltered(config).get("Dicom"));
	}
}
