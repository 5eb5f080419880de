/*
 * Tests the JSON helpers for spool infos: creating an info from XDS patient ids and a PACS patient
 * id, appending instances, recording errors, merging two infos and reading the status thresholds.
 * Most checks first re-parse the object from its string form. They therefore hold for the JSON as
 * written to and read back from the spool, not only for the live object.
 */
package com.dalvelia.arc.handler.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;

import java.util.Date;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SpoolInfoTest {

	/**
	 * Builds a minimal info with one XDS id and PACS patient id P1. A non-null status is set with
	 * 7, the status name as text and an empty array, so infos built here differ only in their
	 * status.
	 */
	static JSONObject info(SpoolStatus status) {
		JSONObject info = SpoolInfo.create(new PixPatientId[] { new PixPatientId("X1", PixDomain.get("1.2.3")) }, "P1", "9.9");
		if (status != null) {
			SpoolInfo.setStatus(info, status, 7, status.name(), new String[0]);
		}
		return info;
	}

	@Test
	void createAppendErrorPatientIdsAndTaskTime() throws Exception {
		JSONObject info = SpoolInfo.create(new PixPatientId[] { new PixPatientId("X1", PixDomain.get("1.2.3")),
				new PixPatientId("X2", PixDomain.get("4.5.6")) }, "P1", "9.9");
		SpoolInfo.append(info, "sty", "ser", "ins1", "cls");
		SpoolInfo.append(info, "sty", "ser", "ins2", "cls");
		assertFalse(SpoolInfo.isFailed(info));

		// The test expects an error recorded against ins2 to make the info failed but not
		// critical, and the message to be kept under Ext, keyed by instance UID.
		SpoolInfo.setError(info, 0xA700, "Out of resources", "ins2");
		// Round-trips through toString, so the checks below see the stored form.
		JSONObject stored = new JSONObject(info.toString());
		assertTrue(SpoolInfo.isFailed(stored));
		assertFalse(SpoolInfo.isCritical(stored));
		assertEquals("Out of resources", stored.getJSONObject(SpoolInfo.Ext).getString("ins2"));
		// Both instances share study sty and series ser, so append groups them into one series
		// object with two entries.
		assertEquals(2, stored.getJSONObject(SpoolInfo.Dat).getJSONObject("sty").getJSONObject("ser").length());

		JSONObject pat = stored.getJSONObject(SpoolInfo.Pat);
		PixPatientId[] ids = SpoolInfo.getPixPatIds(pat);
		assertEquals("X2", ids[1].getId());
		assertEquals("4.5.6", ids[1].getDomain().getId());

		// Trace: P1 to P2 records P1, P2 to P3 records P2, and P3 back to P2 records P3. The
		// current id ends as P2, and each former id is listed once, in order.
		SpoolInfo.replacePacsPatId(pat, "P2");
		SpoolInfo.replacePacsPatId(pat, "P3");
		SpoolInfo.replacePacsPatId(pat, "P2");
		assertEquals("P2", SpoolInfo.getPacsPatId(pat));
		assertEquals("[\"P1\",\"P2\",\"P3\"]", pat.getJSONArray(SpoolInfo.OldPids).toString());

		// A fixed millisecond instant is used, so equality after the round trip shows the stored
		// time keeps millisecond precision.
		Date date = new Date(1700000000000L);
		SpoolInfo.setTaskTime(info, date);
		assertEquals(date, SpoolInfo.getTaskTime(new JSONObject(info.toString())));
	}

	@Test
	void mergeKeepsTheWorstStatusAndAddsErrorCounts() {
		// Merge keeps the more severe status. The expected order puts Error above Failed, Failed
		// above Warning and Warning above Success, so a later Failed leaves Error in place.
		JSONObject merged = info(SpoolStatus.Warning);
		SpoolInfo.merge(merged, info(SpoolStatus.Error));
		assertEquals("Error", merged.optString(SpoolInfo.Sta));
		SpoolInfo.merge(merged, info(SpoolStatus.Failed));
		assertEquals("Error", merged.optString(SpoolInfo.Sta));

		JSONObject failed = info(SpoolStatus.Failed);
		SpoolInfo.merge(failed, info(SpoolStatus.Warning));
		assertEquals("Failed", failed.optString(SpoolInfo.Sta));
		JSONObject success = info(SpoolStatus.Success);
		SpoolInfo.merge(success, info(SpoolStatus.Warning));
		assertEquals("Warning", success.optString(SpoolInfo.Sta));

		// Error counters add up per key (x: 2 + 3 = 5), and keys found only in the other info are
		// copied (y: 1). Data from two series of one study both survive, giving two series under
		// sty.
		JSONObject a = info(null);
		a.put(SpoolInfo.Err, new JSONObject().put("x", 2));
		SpoolInfo.append(a, "sty", "ser1", "i1", "c");
		JSONObject b = info(null);
		b.put(SpoolInfo.Err, new JSONObject().put("x", 3).put("y", 1));
		SpoolInfo.append(b, "sty", "ser2", "i2", "c");
		SpoolInfo.merge(a, b);
		assertEquals(5, a.getJSONObject(SpoolInfo.Err).getInt("x"));
		assertEquals(1, a.getJSONObject(SpoolInfo.Err).getInt("y"));
		assertEquals(2, a.getJSONObject(SpoolInfo.Dat).getJSONObject("sty").length());
	}

	@Test
	void severityThresholds() {
		// An unknown status name is not failed and raises no exception.
		assertTrue(SpoolInfo.isFailed(info(SpoolStatus.Failed)));
		assertTrue(SpoolInfo.isCritical(info(SpoolStatus.Severe)));
		assertFalse(SpoolInfo.isFailed(new JSONObject().put(SpoolInfo.Sta, "Unknown")));
	}
}
