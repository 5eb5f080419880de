package com.dalvelia.arc.handler.common.varfiller.function.impl;

import com.dalvelia.arc.handler.common.VarFiller;
import com.dalvelia.arc.handler.common.varfiller.function.VarFillerFunction;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;

/**
 * The authorPerson (XCN) of an ELGA KOS from a DICOM person name:
 * {@code Func.ElgaXdsKosAuthor(<tag path>)}, by default the first valid
 * NameOfPhysiciansReadingStudy (00081060), read as {@code Qry.<tag path>|Dcm.<tag path>}. The
 * alphabetic group {@code Family^Given^Middle^Prefix^Suffix} becomes
 * {@code ^Family^Given^Middle^Suffix^Prefix} (no id; the title is the prefix), trailing empty
 * components dropped.
 */
public class VarFillerFunctionElgaXdsKosAuthor implements VarFillerFunction {

	public static final String Id = "ElgaXdsKosAuthor";
	public static final String DefaultTagPath = "00081060[x]";

	@Override
	public String getId() {
		return Id;
	}

	@Override
	public String[] fill(Attributes kos, Attributes qry, String[] params) throws ConfigurationException {
		String path = ((params == null) || params[0].trim().isEmpty()) ? DefaultTagPath : params[0].trim();
		String name = VarFiller.fill(VarFiller.TokenVarStart + VarFiller.CmdQuery + "." + path + "|" + VarFiller.CmdDicom + "." + path
				+ VarFiller.TokenVarEnd, kos, qry, true, false);
		if (name == null) {
			return null;
		}

		int idxGroup = name.indexOf('=');
		String[] pn = ((idxGroup < 0) ? name : name.substring(0, idxGroup)).split("\\^", -1);
		String[] xcn = new String[6];
		xcn[0] = "";
		int[] pnIndexOfXcn = { 0, 1, 2, 4, 3 };
		for (int i = 0; i < pnIndexOfXcn.length; i++) {
			xcn[i + 1] = (pnIndexOfXcn[i] < pn.length) ? pn[pnIndexOfXcn[i]].trim() : "";
		}

		String author = String.join("^", xcn).replaceAll("\\^+$", "");
		return author.isEmpty() ? null : new String[] { author };
	}
}
