package com.dalvelia.arc.handler.sr.context;

import java.util.Set;

/**
 * A context group: a set of coded concepts, each as codingSchemeDesignator^code.
 */
public class ContextGroup {

	private final Set<String> members;

	public ContextGroup(Set<String> members) {
		this.members = members;
	}

	public boolean contains(String codingScheme, String code) {
		return members.contains(codingScheme + "^" + code);
	}
}
