/*
 * Reduces one VK person object to its id and unescaped first and last names; missing fields give 0
 * and empty text rather than an error.
 */
package com.elvaza.kate.api;

import java.io.Serializable;

import org.json.JSONObject;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	public long uid;
	public String first_name;
	public String last_name;

	public static User parseFromNews(JSONObject o) {
		User u = new User();
		u.uid = o.optLong("id");
		u.first_name = Api.unescape(o.optString("first_name"));
		u.last_name = Api.unescape(o.optString("last_name"));
		return u;
	}
}
