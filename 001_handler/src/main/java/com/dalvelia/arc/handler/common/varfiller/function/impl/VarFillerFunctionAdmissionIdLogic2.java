package com.dalvelia.arc.handler.common.varfiller.function.impl;

import org.dcm4che3.data.Attributes;

/**
 * As {@link VarFillerFunctionAdmissionIdLogic1}, but the configured authority (first parameter)
 * wins over the IssuerOfAdmissionIDSequence, which is only the fallback.
 */
public class VarFillerFunctionAdmissionIdLogic2 extends VarFillerFunctionAdmissionIdLogic1 {

	public static final String Id = "AdmissionIdLogic2";

	@Override
	public String getId() {
		return Id;
	}

	@Override
	public String[] fill(Attributes kos, Attributes qry, String[] params) {
		return fill(kos, qry, params, true);
	}
}
