package com.dalvelia.ihe.service.monitor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The process-wide register of named traces; one trace stands per name.
 */
public class Monitor
{
	public static class Trace
	{
		private final String name;

		public Trace(String name) { this.name = name; }

		public String getName() { return name; }
	}

	private static final Monitor Instance = new Monitor();

	private final Map<String, Trace> traces = new LinkedHashMap<>();

	public static Monitor getInstance() { return Instance; }

	/**
	 * Registers the trace under its name unless one stands there already; returns the trace that
	 * stands under the name afterwards.
	 */
	public synchronized Trace register(Trace trace)
	{
		return traces.computeIfAbsent(trace.getName(), n -> trace);
	}
}
