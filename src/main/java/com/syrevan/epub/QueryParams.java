/*
 * Collects string key-value pairs in a HashMap and renders them either as a URL query string or as
 * a list of name-value pairs, with values URL-encoded in UTF-8 and keys left as given; order
 * follows the map, not insertion.
 */
package com.syrevan.epub;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

class QueryParams {
	HashMap params;

	QueryParams() {
		this.params = new HashMap();
	}

	public void addParam(String key, String value) {
		this.params.put(key, value);
	}

	@Override
	public String toString() {
		String queryString = "";
		try {
			Iterator iterator = this.params.entrySet()
					.iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String key = (String) entry.getKey();
				String value = URLEncoder
						.encode((String) entry.getValue(), "UTF-8");
				queryString = queryString + (key + "=" + value + "&");
			}
			// Drops the trailing "&"; for example a="x y" gives "a=x+y". With no params the string
			// is empty, substring throws, and "" is returned.
			queryString = queryString.substring(0,
					-1 + queryString.length());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return queryString;
	}

	public List toNameValuePairs() {
		ArrayList pairs = new ArrayList();
		try {
			Iterator iterator = this.params.entrySet()
					.iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String key = (String) entry.getKey();
				String value = URLEncoder
						.encode((String) entry.getValue(), "UTF-8");
				// The value stored in each pair is already encoded.
				pairs.add(new BasicNameValuePair(key, value));
			}
			return pairs;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
