/*
 * Holds a VK community with its id and unescaped name, and a parser that turns a JSON array into a
 * list of them.
 */
package com.elvaza.kate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Group implements Serializable {
	private static final long serialVersionUID = 1L;
	public long gid;
	public String name;

	public static ArrayList<Group> parseGroups(JSONArray array) {
		ArrayList<Group> groups = new ArrayList<Group>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			// Entries that are not objects are skipped, so the list can be shorter than the array.
			if (o == null)
				continue;
			Group g = new Group();
			g.gid = o.optLong("id");
			g.name = Api.unescape(o.optString("name"));
			groups.add(g);
		}
		return groups;
	}
}
