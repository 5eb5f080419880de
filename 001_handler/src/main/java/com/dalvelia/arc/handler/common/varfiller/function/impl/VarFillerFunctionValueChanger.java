package com.dalvelia.arc.handler.common.varfiller.function.impl;

import com.dalvelia.arc.handler.common.VarFiller;
import com.dalvelia.arc.handler.common.varfiller.function.VarFillerFunction;

import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;

/**
 * Changes the values of a tag: {@code Func.ValueChanger(<tag path>;<old>=<new>;...)}. The values
 * are read as {@code Qry.<tag path>|Dcm.<tag path>}; each value with a mapping is replaced by it,
 * the others stay as they are, also within the ','-joined values of one element.
 */
public class VarFillerFunctionValueChanger implements VarFillerFunction {

	public static final String Id = "ValueChanger";
	public static final String DelimiterMapping = "=";

	@Override
	public String getId() {
		return Id;
	}

	@Override
	public String[] fill(Attributes kos, Attributes qry, String[] params) throws ConfigurationException {
		if ((params == null) || params[0].trim().isEmpty()) {
			throw new ConfigurationException("Function " + Id + " needs a tag path as first parameter");
		}

		Map<String, String> changes = new HashMap<String, String>();
		for (int i = 1; i < params.length; i++) {
			int idx = params[i].indexOf(DelimiterMapping);
			if (idx < 0) {
				throw new ConfigurationException("Malformed mapping '" + params[i] + "' of function " + Id);
			}
			changes.put(params[i].substring(0, idx), params[i].substring(idx + DelimiterMapping.length()));
		}

		String path = params[0].trim();
		String filled = VarFiller.fill(VarFiller.TokenVarStart + VarFiller.CmdQuery + "." + path + "|" + VarFiller.CmdDicom + "." + path
				+ VarFiller.TokenVarEnd, kos, qry, true, true);
		if (filled == null) {
			return null;
		}

		String[] values = VarFiller.parseMultiValue(filled);

		for (int i = 0; i < values.length; i++) {
			// Without a selector VarFiller joins the values of one element with ','
			String[] elementValues = values[i].split(",", -1);
			for (int j = 0; j < elementValues.length; j++) {
				elementValues[j] = changes.getOrDefault(elementValues[j], elementValues[j]);
			}
			values[i] = String.join(",", elementValues);
		}
		return values;
	}
}
