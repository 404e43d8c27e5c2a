/*
 * Reads a page reference from an attachment JSON object and passes the title through Api.unescape;
 * a missing id or group_id becomes 0.
 */
package com.elvaza.kate.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Page implements Serializable {
	private static final long serialVersionUID = 1L;
	public String title;
	public long id;
	public long group_id;
	public Page(){}
    public static Page parseFromAttachment(JSONObject original_values) throws JSONException{
        Page p=new Page();
        p.title=Api.unescape(original_values.optString("title"));
        p.id=original_values.optLong("id");
        p.group_id=original_values.optLong("group_id");
        return p;
    }
}
