/*
 * Part of the stand-in for the app's API server (see StubServer): one stored row, field name to string value.
 */
package stub.server;

import java.util.LinkedHashMap;

public final class Row extends LinkedHashMap<String, String> {

	public Row(String... keyValues) {
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			put(keyValues[i], keyValues[i + 1]);
		}
	}

	/** The value, "" when absent. */
	public String s(String key) {
		String v = get(key);
		return v == null ? "" : v;
	}

	public boolean is(String key, String value) {
		return value != null && value.equals(get(key));
	}
}
