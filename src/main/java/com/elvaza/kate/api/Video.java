/*
 * Holds a video record, with a package-private parser used by Api.getVideo that turns the items
 * array into a list in array order.
 */
package com.elvaza.kate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Video implements Serializable {
	private static final long serialVersionUID = 1L;
	public String title;
	public String player;
	public long duration;
	public String image_big;

	static ArrayList<Video> parseVideos(JSONArray items) {
		ArrayList<Video> videos = new ArrayList<Video>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.optJSONObject(i);
			Video v = new Video();
			v.title = Api.unescape(o.optString("title"));
			// player and the photo_320 preview stay null when absent, unlike title, which becomes
			// empty text; a missing duration becomes 0.
			v.player = o.optString("player", null);
			v.duration = o.optLong("duration");
			v.image_big = o.optString("photo_320", null);
			videos.add(v);
		}
		return videos;
	}
}
