/*
 * Turns JSON text into nested HashMaps and ArrayLists, merges such nested maps, and splits a URL's
 * query into decoded parameters.
 */
package com.renravel.corelib;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionsUtility {

	/**
	 * Merges incoming over current: incoming values win, nested dicts are merged key by key.
	 * Every dict in the result is a plain HashMap; current may be null.
	 */
	public static HashMap deepMergeHashMap(Map current, Map incoming) {
		HashMap result = new HashMap();
		if (current != null) {
			for (Object key : current.keySet()) {
				Object value = current.get(key);
				// Nested maps of current are copied rather than shared, so later merging into the
				// result does not change current's dicts; other values, lists included, are still
				// shared.
				result.put(key, value instanceof Map ? deepMergeHashMap(null, (Map) value) : value);
			}
		}
		if (incoming != null) {
			for (Object key : incoming.keySet()) {
				Object value = incoming.get(key);
				if (value instanceof Map) {
					Object old = result.get(key);
					// For example, current {a:{x:1,y:2}} with incoming {a:{y:3}} gives
					// {a:{x:1,y:3}}. A non-map incoming value, null included, replaces the old
					// value outright.
					value = deepMergeHashMap(old instanceof Map ? (Map) old : null, (Map) value);
				}
				result.put(key, value);
			}
		}
		return result;
	}

	public static HashMap jsonToHashMap(String json) throws JSONException {
		return toHashMap(new JSONObject(json));
	}

	private static HashMap toHashMap(JSONObject object) throws JSONException {
		HashMap map = new HashMap();
		Iterator keys = object.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			map.put(key, toJava(object.get(key)));
		}
		return map;
	}

	private static Object toJava(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return toHashMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList list = new ArrayList();
			for (int i = 0; i < array.length(); i++) {
				list.add(toJava(array.get(i)));
			}
			return list;
		}
		// JSONObject.NULL becomes Java null, so the key stays present with a null value.
		return value == JSONObject.NULL ? null : value;
	}

	/**
	 * The decoded query parameters of a url; empty when it has none.
	 */
	public static HashMap<String, String> parseGetQuery(String url) {
		HashMap<String, String> params = new HashMap<String, String>();
		int start = url == null ? -1 : url.indexOf('?');
		if (start == -1) {
			return params;
		}
		int end = url.indexOf('#', start);
		// The fragment is dropped: a?x=1#top yields the query x=1.
		String query = end == -1 ? url.substring(start + 1) : url.substring(start + 1, end);
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			try {
				String name = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), "UTF-8");
				// A name without = maps to "", '+' decodes to a space, and a repeated name keeps
				// its last value, so ?flag&q=a+b gives {flag:"", q:"a b"}. A bad escape such as
				// %zz throws IllegalArgumentException from URLDecoder.
				params.put(name, eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}
		return params;
	}
}
