/*
 * Holds one VK audio record, with a parser that turns a reply's items array into a list of them,
 * keeping the array order.
 */
package com.elvaza.kate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Audio implements Serializable {
	private static final long serialVersionUID = 1L;
	public long aid;
	public long owner_id;
	public String artist;
	public String title;
	public String url;

	/**
	 * Package-private, so only Api reaches it; missing numeric fields become 0 through optLong.
	 */
	static ArrayList<Audio> parseAudios(JSONArray items) {
		ArrayList<Audio> audios = new ArrayList<Audio>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.optJSONObject(i);
			Audio a = new Audio();
			a.aid = o.optLong("id");
			a.owner_id = o.optLong("owner_id");
			a.artist = Api.unescape(o.optString("artist"));
			a.title = Api.unescape(o.optString("title"));
			// The null default keeps a missing url distinct from an empty one, whereas artist and
			// title become empty text when absent.
			a.url = o.optString("url", null);
			audios.add(a);
		}
		return audios;
	}
}
