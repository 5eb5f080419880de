/*
 * Checks how VarFiller expands ${dtag:...} placeholders against DICOM attribute sets. Dcm reads
 * the first set (the KOS), Qry reads the query set and Con gives a constant. Inside a placeholder,
 * | separates alternatives; {OR} separates whole entries; brackets select one value. Named
 * functions are covered, as is the overload over several series, which returns sorted distinct
 * strings. The last test sets out which malformed patterns raise ConfigurationException and which
 * raise IllegalArgumentException.
 */
package com.dalvelia.arc.handler.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;

class VarFillerTest {

	/**
	 * Takes flat triples of tag, VR and value, where a value is a String or a String[] for
	 * multi-valued elements. An argument count that is not a multiple of three runs past the array
	 * and throws.
	 */
	static Attributes dcm(Object... tagVrValues) {
		Attributes attrs = new Attributes();
		for (int i = 0; i < tagVrValues.length; i += 3) {
			Object value = tagVrValues[i + 2];
			attrs.setString((Integer) tagVrValues[i], (VR) tagVrValues[i + 1], value instanceof String[] ? (String[]) value : new String[] { (String) value });
		}
		return attrs;
	}

	@Test
	void fillsSourcesAlternativesEntriesAndSelectors() throws Exception {
		Attributes kos = dcm(Tag.StudyDescription, VR.LO, "KOS desc");
		// SeriesDescription is empty and the first ModalitiesInStudy value is empty, so the checks
		// below show how empty values are passed over.
		Attributes qry = dcm(Tag.StudyDescription, VR.LO, "Study desc", Tag.SeriesDescription, VR.LO, "",
				Tag.ModalitiesInStudy, VR.CS, new String[] { "", "MR", "SR" });

		assertEquals("<KOS desc>", VarFiller.fill("<${dtag:Dcm.StudyDescription}>", kos, qry));
		assertEquals("Study desc", VarFiller.fill("${dtag:Qry.StudyDescription}", kos, qry));
		// Qry.SeriesDescription is empty, so the alternative after | supplies the value.
		assertEquals("Study desc", VarFiller.fill("${dtag:Qry.SeriesDescription|Qry.StudyDescription}", kos, qry));
		// The KOS has no SeriesDescription, so the whole first entry is dropped, its literal A-
		// included, and the entry after {OR} is the result.
		assertEquals("B-Study desc", VarFiller.fill("A-${dtag:Dcm.SeriesDescription}{OR}B-${dtag:Qry.StudyDescription}", kos, qry));
		// Index 1 picks MR from the values empty, MR, SR. A non-numeric selector x also gives MR
		// here. Without a selector the test expects ,MR, with the empty first value kept.
		assertEquals("MR", VarFiller.fill("${dtag:Qry.ModalitiesInStudy[1]}", kos, qry));
		assertEquals("MR", VarFiller.fill("${dtag:Qry.ModalitiesInStudy[x]}", kos, qry));
		assertEquals(",MR", VarFiller.fill("${dtag:Qry.ModalitiesInStudy}", kos, qry));
		// Con returns the text after the dot as a constant.
		assertEquals("fixed-KOS desc", VarFiller.fill("${dtag:Con.fixed}-${dtag:Dcm.StudyDescription}", kos, qry));
		assertEquals("plain", VarFiller.fill("plain", kos, qry));
	}

	@Test
	void seriesGiveSortedDistinctResultsOfTheBestEntry() throws Exception {
		Attributes sty = dcm(Tag.StudyDescription, VR.LO, "Study");
		List<Attributes> sers = List.of(dcm(Tag.Modality, VR.CS, "MR"), dcm(Tag.Modality, VR.CS, "CT"), dcm(Tag.Modality, VR.CS, "MR"));
		// The series values MR, CT, MR come back distinct and sorted as CT, MR.
		assertArrayEquals(new String[] { "CT", "MR" }, VarFiller.fill("${dtag:Qry.Modality}", null, sty, sers));

		// Over series, the first entry that finds a value in any series wins: Series 2 is used
		// although the first series lacks it. When no series has a description, or the series list
		// is null, the study entry after {OR} applies.
		String pattern = "${dtag:Qry.SeriesDescription}{OR}${dtag:Qry.StudyDescription}";
		List<Attributes> mixed = List.of(dcm(Tag.Modality, VR.CS, "CT"), dcm(Tag.SeriesDescription, VR.LO, "Series 2"));
		assertArrayEquals(new String[] { "Series 2" }, VarFiller.fill(pattern, null, sty, mixed));
		assertArrayEquals(new String[] { "Study" }, VarFiller.fill(pattern, null, sty, List.of(dcm(Tag.Modality, VR.CS, "CT"))));
		assertArrayEquals(new String[] { "Study" }, VarFiller.fill(pattern, null, sty, null));
	}

	@Test
	void functions() throws Exception {
		Attributes kos = dcm(Tag.InstitutionName, VR.LO, "Clinic B", Tag.Modality, VR.CS, "KO");
		Attributes qry = dcm(Tag.InstitutionName, VR.LO, "Clinic A", Tag.Modality, VR.CS, "CT",
				0x00081060, VR.PN, "Doe^John^M^Dr.^jun", 0x00380010, VR.LO, "ADM1");
		Attributes issuer = new Attributes();
		issuer.setString(Tag.UniversalEntityID, VR.UT, "1.2.3");
		qry.newSequence(0x00380014, 1).add(issuer);

		assertEquals("Clinic A#,#Clinic B", VarFiller.fill("${dtag:Func.AllInstitutionNames}", kos, qry, false, true));
		// The person name Family^Given^Middle^Prefix^Suffix is rewritten as
		// ^Family^Given^Middle^Suffix^Prefix. With a tag argument the name is read from that tag,
		// and trailing empty components are left out, as ^Doe^John shows.
		assertEquals("^Doe^John^M^jun^Dr.", VarFiller.fill("${dtag:Func.ElgaXdsKosAuthor}", kos, qry));
		assertEquals("^Doe^John", VarFiller.fill("${dtag:Func.ElgaXdsKosAuthor(00100010)|Con.x}", kos, dcm(0x00100010, VR.PN, "Doe^John")));
		// ValueChanger maps the tag's value through the name=value pairs after the semicolon. When
		// the query set lacks the tag, the test expects the KOS value KO unchanged. For a
		// multi-valued tag the unmapped SR is dropped, giving C,M.
		assertEquals("Computed Tomography", VarFiller.fill("${dtag:Func.ValueChanger(Modality;CT=Computed Tomography)}", kos, qry));
		assertEquals("KO", VarFiller.fill("${dtag:Func.ValueChanger(Modality;CT=x)}", kos, new Attributes()));
		assertEquals("C,M", VarFiller.fill("${dtag:Func.ValueChanger(ModalitiesInStudy;CT=C;MR=M)}", kos,
				dcm(Tag.ModalitiesInStudy, VR.CS, new String[] { "CT", "MR", "SR" })));
		// Logic1 prefers the issuer's UniversalEntityID from the (0038,0014) sequence over its
		// argument, and Logic2 prefers its argument. Without an argument Logic2 falls back to the
		// issuer. Both format the admission id from (0038,0010) as id^^^&root&ISO.
		assertEquals("ADM1^^^&1.2.3&ISO", VarFiller.fill("${dtag:Func.AdmissionIdLogic1(9.9)}", kos, qry));
		assertEquals("ADM1^^^&9.9&ISO", VarFiller.fill("${dtag:Func.AdmissionIdLogic2(9.9)}", kos, qry));
		assertEquals("ADM1^^^&1.2.3&ISO", VarFiller.fill("${dtag:Func.AdmissionIdLogic2}", kos, qry));

		// This set has no issuer sequence, so Logic1 uses its argument. With no argument either,
		// the entry is empty and {OR} gives none. With the flags true, false an unresolved author
		// yields null.
		Attributes noIssuer = dcm(0x00380010, VR.LO, "ADM2");
		assertEquals("ADM2^^^&9.9&ISO", VarFiller.fill("${dtag:Func.AdmissionIdLogic1(9.9)}", kos, noIssuer));
		assertEquals("none", VarFiller.fill("${dtag:Func.AdmissionIdLogic1}{OR}none", kos, noIssuer));
		assertNull(VarFiller.fill("${dtag:Func.ElgaXdsKosAuthor}", kos, noIssuer, true, false));
	}

	@Test
	void malformedPatternsAndUnknownNamesFail() {
		Attributes qry = dcm(Tag.ModalitiesInStudy, VR.CS, new String[] { "CT", "MR" });
		// The test expects ConfigurationException for five inputs: a missing closing brace, a
		// missing source prefix, an unknown source, an unknown keyword, and a ValueChanger pair
		// without =. It expects IllegalArgumentException for an unknown function and for index 2
		// of two values.
		assertThrows(ConfigurationException.class, () -> VarFiller.fill("${dtag:Qry.Modality", null, qry));
		assertThrows(ConfigurationException.class, () -> VarFiller.fill("${dtag:Modality}", null, qry));
		assertThrows(ConfigurationException.class, () -> VarFiller.fill("${dtag:Foo.Modality}", null, qry));
		assertThrows(ConfigurationException.class, () -> VarFiller.fill("${dtag:Qry.NoSuchKeyword}", null, qry));
		assertThrows(ConfigurationException.class, () -> VarFiller.fill("${dtag:Func.ValueChanger(Modality;CT)}", null, qry));
		assertThrows(IllegalArgumentException.class, () -> VarFiller.fill("${dtag:Func.NoSuchFunction}", null, qry));
		assertThrows(IllegalArgumentException.class, () -> VarFiller.fill("${dtag:Qry.ModalitiesInStudy[2]}", null, qry));
	}
}
