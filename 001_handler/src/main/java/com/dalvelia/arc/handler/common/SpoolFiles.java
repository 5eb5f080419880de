package com.dalvelia.arc.handler.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;

/**
 * Spool file names and contents. A name is "<handler id>_<rule>_<study UID>_<part>_<time ms>.json":
 * the rule name may hold "_", the UIDs and the part do not, so the name is read from its end.
 */
public class SpoolFiles {
	public static final String Sep = "_";
	public static final String Ext = ".json";

	/**
	 * What a spool file name tells.
	 */
	public static class Info {
		public String rule;
		public String styUid;
		public String part;
		public long time;

		@Override
		public String toString() {
			return "Info[rule=" + rule + ", styUid=" + styUid + ", part=" + part + ", time=" + time + "]";
		}
	}

	/**
	 * A new file in folder whose name is not taken yet; the time is raised by one ms per clash.
	 */
	public static File createFile(File folder, String id, String rule, String styUid, String part) {
		long time = System.currentTimeMillis();
		File file;
		while ((file = new File(folder, id + Sep + rule + Sep + styUid + Sep + part + Sep + time + Ext)).exists()) {
			time++;
		}
		return file;
	}

	/**
	 * Null when the name is not a spool file name of the handler id.
	 */
	public static Info parse(String id, String name) {
		if (!name.startsWith(id + Sep) || !name.endsWith(Ext)) {
			return null;
		}
		String rest = name.substring(id.length() + Sep.length(), name.length() - Ext.length());
		int t = rest.lastIndexOf(Sep);
		int p = (t > 0) ? rest.lastIndexOf(Sep, t - 1) : -1;
		int s = (p > 0) ? rest.lastIndexOf(Sep, p - 1) : -1;
		if (s <= 0) {
			return null;
		}
		Info inf = new Info();
		try {
			inf.time = Long.parseLong(rest.substring(t + 1));
		} catch (NumberFormatException e) {
			return null;
		}
		inf.rule = rest.substring(0, s);
		inf.styUid = rest.substring(s + 1, p);
		inf.part = rest.substring(p + 1, t);
		return inf.styUid.isEmpty() ? null : inf;
	}

	public static String parseRuleName(String id, File file) {
		Info inf = parse(id, file.getName());
		return (inf != null) ? inf.rule : null;
	}

	/**
	 * Merges the task records of the files, in the given order, into one (see SpoolInfo.merge).
	 */
	public static JSONObject mergeInfos(List<File> infos) throws IOException {
		JSONObject merged = new JSONObject();
		for (File file : infos) {
			SpoolInfo.merge(merged, readFile(file));
		}
		return merged;
	}

	public static JSONObject readFile(File file) throws IOException {
		return new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8));
	}

	/**
	 * Writes the task record, creating the folder (for example an auto retry folder) when missing.
	 */
	public static void writeFile(File file, JSONObject cont) throws IOException {
		Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
		Files.writeString(file.toPath(), cont.toString(), StandardCharsets.UTF_8);
	}
}
