package com.dalvelia.arc.handler.common.varfiller.function.impl;

import com.dalvelia.arc.handler.common.varfiller.function.VarFillerFunction;

import java.util.LinkedHashSet;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * All distinct non-blank InstitutionName values of the query dataset (study, or study with one
 * series on top) and then of the KOS, in that order. Takes no parameters.
 */
public class VarFillerFunctionAllInstitutionNames implements VarFillerFunction {

	public static final String Id = "AllInstitutionNames";

	@Override
	public String getId() {
		return Id;
	}

	@Override
	public String[] fill(Attributes kos, Attributes qry, String[] params) {
		Set<String> names = new LinkedHashSet<String>();
		for (Attributes dcm : new Attributes[] { qry, kos }) {
			String[] values = (dcm != null) ? dcm.getStrings(Tag.InstitutionName) : null;
			if (values != null) {
				for (String value : values) {
					if ((value != null) && !value.trim().isEmpty()) {
						names.add(value);
					}
				}
			}
		}
		return names.toArray(new String[names.size()]);
	}
}
