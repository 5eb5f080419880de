package com.dalvelia.arc.handler.common.varfiller.function;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;

/**
 * A function of the VarFiller pattern {@code ${dtag:Func.<id>(<p1>;<p2>)}}.
 */
public interface VarFillerFunction {

	/**
	 * The id the function is registered and called under.
	 */
	public String getId();

	/**
	 * Resolves the function. params is null when none are given; null or an empty result means
	 * unresolved.
	 */
	public String[] fill(Attributes kos, Attributes qry, String[] params) throws ConfigurationException;
}
