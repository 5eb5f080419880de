package com.dalvelia.arc.handler.sr.context;

import com.dalvelia.arc.handler.sr.TableResource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The context groups read from context-groups.txt beside this class: per line the group id, a tab
 * and its members (codingSchemeDesignator^code) separated by blanks.
 */
public class ContextGroupFactory {

	private static final ContextGroupFactory Instance = new ContextGroupFactory();

	private final Map<String, ContextGroup> groups = new HashMap<String, ContextGroup>();

	public static ContextGroupFactory getInstance() {
		return Instance;
	}

	private ContextGroupFactory() {
		for (String[] cols : TableResource.read(ContextGroupFactory.class, "context-groups.txt")) {
			groups.put(cols[0], new ContextGroup(new HashSet<String>(Arrays.asList(cols[1].trim().split(" +")))));
		}
	}

	/**
	 * @return the group, or null when the id is unknown
	 */
	public ContextGroup getGroup(String id) {
		return groups.get(id);
	}
}
