package com.ixdanix.wrapper.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

/**
 * Just a simple class to wrap serialization.
 * 
 * If it isn't already clear this class is just
 * our internal way of json'ing some <T> :)
 */
public class Serializer {
	
	/**
	 * Nulls are written as JSON null, so fields keep their keys in the output.
	 */
	private static Gson serializer = new GsonBuilder().serializeNulls().create();
	
	public static <T> T fromJson(Map<String, Object> json, Class<T> classOfT) {
		return fromJson(toJson(json), classOfT);
	}

	/**
	 * @return the json value or null
	 */
	public static <T> T fromJson(String json, Class<T> classOfT) {
		// Malformed JSON yields null rather than an exception.
		T t = null;
		try {
			t = serializer.fromJson(json, classOfT);
		} catch (JsonSyntaxException e) {
		}
		return t;
	}

	public static String toJson(Object obj) {
		return serializer.toJson(obj);
	}
	
}
