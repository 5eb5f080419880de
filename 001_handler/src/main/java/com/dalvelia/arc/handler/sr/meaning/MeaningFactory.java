package com.dalvelia.arc.handler.sr.meaning;

import com.dalvelia.arc.handler.sr.TableResource;
import com.dalvelia.arc.handler.sr.tree.Coding;

import java.util.HashMap;
import java.util.Map;

/**
 * The coded concepts known to the handler, read from meanings.txt beside this class. Each line holds
 * language, key (codingSchemeDesignator^code), coding scheme and meaning, separated by tabs.
 */
public class MeaningFactory {

	private static final MeaningFactory Instance = new MeaningFactory();

	private final Map<String, Coding> byLanguageAndKey = new HashMap<String, Coding>();
	private final Map<String, Coding> byKey = new HashMap<String, Coding>();

	public static MeaningFactory getInstance() {
		return Instance;
	}

	private MeaningFactory() {
		for (String[] cols : TableResource.read(MeaningFactory.class, "meanings.txt")) {
			String key = cols[1];
			Coding coding = new Coding(key.substring(key.indexOf('^') + 1), cols[2], cols[3]);
			byLanguageAndKey.put(cols[0] + "|" + key, coding);
			byKey.putIfAbsent(key, coding);
		}
	}

	/**
	 * @return the concept in the language, or null when it is not known in that language
	 */
	public Coding getCoding(String language, String key) {
		return byLanguageAndKey.get(language + "|" + key);
	}

	/**
	 * @return the meaning of the concept in the first language listed for it, or null when unknown
	 */
	public String getMeaning(String key) {
		Coding coding = byKey.get(key);
		return coding != null ? coding.meaning : null;
	}
}
