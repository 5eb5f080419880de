/*
 * Tests how APPC event codes are appended to an XDS document and reads each code back as
 * value|display. The codes come from per-rule maps, an optional code-server container and built-in
 * fallbacks. Each rule starts from XDSStoreComposerTest.rule(), whose four maps resolve procedure
 * code CT0101 on every axis, so these tests depend on that fixture.
 */
package com.dalvelia.arc.handler.xds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.arc.handler.appc.AppcContainer;
import com.dalvelia.arc.handler.appc.AppcUtils;
import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.arc.handler.config.xds.IHECode;
import com.dalvelia.ihe.soap.req.ReqSoapClassification;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;

class AppcCodesTest {

	/**
	 * Replaces the rule's maps and sets the flag that decides whether an incomplete APPC code is
	 * padded with fallbacks or refused.
	 */
	static KosAEExtension rule(Map<String, Map<String, IHECode>> maps, boolean allowIncomplete) {
		KosAEExtension rule = XDSStoreComposerTest.rule();
		rule.setAppcCodeMaps(maps);
		rule.setKosAllowIncompleteAppcCodes(allowIncomplete);
		return rule;
	}

	/** The APPC event codes as code|display. */
	static List<String> appc(KosAEExtension rule, AppcContainer container, Attributes sty) throws Exception {
		// A store request is built only to obtain a document to append to. Every appended code
		// must use the APPC coding scheme.
		XdsStoreSoapReq.XdsStoreDocument doc = XDSStoreComposer.createSoapStoreReq(XDSStoreComposerTest.Dst, null, rule, "1.2.3")
				.getSubmissionSet(0).getDocument(0);
		XDSListComposer.appendAPPCCodesFromCodeServer(doc, null, rule, container, sty, null, XDSStoreComposerTest.sers());
		List<String> codes = new ArrayList<String>();
		for (ReqSoapClassification code : doc.assureEventCodeList()) {
			assertEquals(AppcUtils.CodingSchemeAppc, code.getCodingScheme());
			codes.add(code.getCodeValue() + "|" + code.getDisplayName());
		}
		return codes;
	}

	/**
	 * Maps only the modality axis, so laterality, procedure and anatomy are missing for CT0101.
	 */
	static final Map<String, Map<String, IHECode>> ModalityOnly = Map.of("appcModalities",
			Map.of("CT0101", new IHECode("CT0101", "m", "2", "CT")));

	@Test
	void configuredCodesWithFallbacks() throws Exception {
		// The full maps give modality 2, laterality 0, procedure 1 and anatomy 3.4. These are
		// joined with dots to 2.0.1.3.4, and the displays are joined the same way.
		assertEquals(List.of("2.0.1.3.4|CT.keine.nativ.Thorax"), appc(XDSStoreComposerTest.rule(), null, XDSStoreComposerTest.sty()));
		// an incomplete code is complemented with the UNKNOWN fallbacks, or refused
		assertEquals(List.of("2.0.0.0|CT.Unbekannt.Unbekannt.Unbekannt"), appc(rule(ModalityOnly, true), null, XDSStoreComposerTest.sty()));
		assertThrows(IllegalArgumentException.class, () -> appc(rule(ModalityOnly, false), null, XDSStoreComposerTest.sty()));
		// without procedure codes only the modality axis, from the built-in APPC codings
		Attributes noProc = XDSStoreComposerTest.sty();
		// With no procedure codes, one code is made per ModalitiesInStudy value: US gives 4 and
		// the unmapped XX gives 0, each padded with Unbekannt.
		noProc.remove(Tag.ProcedureCodeSequence);
		noProc.setString(Tag.ModalitiesInStudy, VR.CS, "US", "XX");
		assertEquals(List.of("4.0.0.0|Ultraschall.Unbekannt.Unbekannt.Unbekannt", "0.0.0.0|Unbekannt.Unbekannt.Unbekannt.Unbekannt"),
				appc(rule(null, false), null, noProc));
	}

	@Test
	void codeServerMapsAddToTheConfiguredOnes() throws Exception {
		// The container supplies laterality 1, procedure 1 and anatomy 3, and the rule's map
		// supplies modality 2, together giving 2.1.1.3. The rule receives a mutable HashMap copy,
		// since Map.of maps reject changes.
		AppcContainer container = new AppcContainer(Map.of("appcLateralities", Map.of("CT0101", new IHECode("CT0101", "l", "1", "links")),
				"appcProcedures", Map.of("CT0101", new IHECode("CT0101", "p", "1", "nativ")),
				"appcAnatomies", Map.of("CT0101", new IHECode("CT0101", "a", "3", "Thorax"))));
		assertEquals(List.of("2.1.1.3|CT.links.nativ.Thorax"), appc(rule(new java.util.HashMap<>(ModalityOnly), false), container,
				XDSStoreComposerTest.sty()));
	}

	@Test
	void mainPrintsTheMergedInfos() {
		// System.out is swapped for a buffer to capture what main prints, and it is restored in
		// finally so later output is not lost.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			AppcUtils.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The test expects five merged infos, one of them without a modality and with procedure
		// code MR0311.
		assertTrue(buf.toString().startsWith("infos: 5"));
		assertTrue(buf.toString().contains("AppcDcmInfo=[modality=null, procedureCode=MR0311]"));
	}
}
