package com.ixdanix.wrapper.util;

import java.util.List;
import java.util.Map;

/**
 *	Just a utility for anything that doesn't fit elsewhere
 */
public class StringUtil {

	/**
	 * Joins the values, putting the delimiter between each pair.
	 */
	public static String join(String delimiter, List<String> values) {
		StringBuffer sb = new StringBuffer();
		// An empty list gives an empty string; the delimiter only goes between values.
		for (int c = 0; c < values.size(); c++) {
			sb.append(values.get(c));
			if (c < values.size() - 1) {
				sb.append(delimiter);
			}
		}
		return sb.toString();
	}

	/**
	 * Just flattens the string to one line
	 */
	public static String flattenToOneLine(String input) {
		return input.replace("\n", "");
	}

	/**
	 * Makes the text a single-quoted JavaScript string literal: backslashes, single quotes and
	 * line breaks are escaped, so the text can't end the literal.
	 */
	public static String esapeStringAsJavascript(String input) {
		// Backslashes must be escaped first; otherwise the backslashes added for quotes and line
		// breaks would be doubled.
		return "'" + input.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + "'";
	}
	
	/**
	 * Utility for just easily grabbing values from a Map<String, Object>
	 * and optionally cast it to something useful without any explicit casting
	 * 
	 * Examples: 
	 * int someProperty = getPropertyFrom(someMap, propName)
	 * List<MyObject> list = getPropertyFrom(someMap, propName)
	 * 
	 * @return a value of type T
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getPropertyFrom(Map<String, Object> map, String key) {
		T value = null;
		
		if(map.containsKey(key)) {
			try {
				// The cast is erased at runtime and never throws here; a wrong type fails at the
				// caller's assignment instead.
				value = (T) map.get(key);
			} catch(Exception e) {
			}
		}
		
		return value;
	}

}
