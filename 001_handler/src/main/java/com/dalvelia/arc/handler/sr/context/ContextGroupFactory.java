package com.dalvelia.arc.handler.sr.context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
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
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				ContextGroupFactory.class.getResourceAsStream("context-groups.txt"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				String[] cols = line.split("\t");
				groups.put(cols[0], new ContextGroup(new HashSet<String>(Arrays.asList(cols[1].trim().split(" +")))));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return the group, or null when the id is unknown
	 */
	public ContextGroup getGroup(String id) {
		return groups.get(id);
	}
}
