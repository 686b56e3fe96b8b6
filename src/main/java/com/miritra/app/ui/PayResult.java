package com.miritra.app.ui;

/**
 * The payment SDK's result string, "resultStatus={9000};memo={...};result={...}", split into its
 * three values (the text between each key's braces). A missing key reads as null.
 */
public class PayResult {
	private static final String[] KEYS = { "resultStatus", "memo", "result" };

	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(String rawResult) {
		resultStatus = getValue(rawResult, "resultStatus");
		memo = getValue(rawResult, "memo");
		result = getValue(rawResult, "result");
	}

	/**
	 * A value runs from "key={" to the "}" that closes it: the one before the next ";key={", or
	 * the last "}" of the string. So braces and semicolons inside a value are kept.
	 */
	private static String getValue(String raw, String key) {
		String prefix = key + "={";
		int start = raw.startsWith(prefix) ? 0 : raw.indexOf(";" + prefix);
		if (start < 0)
			return null;
		start = raw.indexOf(prefix, start) + prefix.length();
		int end = -1;
		for (String k : KEYS) {
			int i = raw.indexOf("};" + k + "={", start);
			if (i >= 0 && (end < 0 || i < end))
				end = i;
		}
		if (end < 0)
			end = Math.max(raw.lastIndexOf('}'), start);
		return raw.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getMemo() {
		return memo;
	}

	public String getResult() {
		return result;
	}
}
