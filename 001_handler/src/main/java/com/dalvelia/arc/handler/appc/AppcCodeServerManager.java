package com.dalvelia.arc.handler.appc;

import com.dalvelia.arc.handler.config.xds.IHECode;
import com.dalvelia.ihe.codeserver.appc.AppcCodeQueryServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Asks the APPC code server for the APPC axes of procedure codes and collects them into code maps
 * keyed like the configured ones (appcModalities, ... -> procedure code -> code).
 */
public class AppcCodeServerManager {

	protected final AppcCodeQueryServer server;
	protected final boolean ignoreErrors;
	protected final boolean queryWithThreads;

	public AppcCodeServerManager(AppcCodeQueryServer server, boolean ignoreErrors, boolean queryWithThreads) {
		this.server = server;
		this.ignoreErrors = ignoreErrors;
		this.queryWithThreads = queryWithThreads;
	}

	/**
	 * Queries each distinct code (in parallel with queryWithThreads). A failed query throws, unless
	 * errors are ignored: then the result carries the first error besides the codes found.
	 */
	public AppcCodeServerResult getAppcCodeMaps(String[] procedureCodes) throws Exception {
		AppcCodeServerResult result = new AppcCodeServerResult();
		Stream<String> codes = Arrays.stream(procedureCodes).distinct();
		if (queryWithThreads) {
			codes = codes.parallel();
		}
		codes.forEach(code -> {
			try {
				result.add(code, server.query(code));
			} catch (Exception e) {
				result.setError(e);
			}
		});
		if (result.error != null && !ignoreErrors) {
			throw result.error;
		}
		return result;
	}

	public static class AppcCodeServerResult {

		private final Map<String, Map<String, IHECode>> result = new HashMap<String, Map<String, IHECode>>();
		private Exception error;

		synchronized void add(String procedureCode, Map<String, String[]> codes) {
			for (Map.Entry<String, String[]> code : codes.entrySet()) {
				String[] value = code.getValue();
				result.computeIfAbsent(code.getKey(), k -> new HashMap<String, IHECode>())
						.put(procedureCode, new IHECode(procedureCode, value[0], value[1], value[2]));
			}
		}

		synchronized void setError(Exception e) {
			if (error == null) {
				error = e;
			}
		}

		public Exception getError() {
			return error;
		}

		public Map<String, Map<String, IHECode>> getResult() {
			return result;
		}

		@Override
		public String toString() {
			return "AppcCodeServerResult[error=" + error + ", result=" + result + "]";
		}
	}
}
