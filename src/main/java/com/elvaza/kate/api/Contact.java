/*
 * Reads a contact from JSON without leaving nulls for missing keys: optLong gives 0 for user_id,
 * and optString gives an empty string for desc, email and phone.
 */
package com.elvaza.kate.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements Serializable{
	private static final long serialVersionUID = 1L;
	public Long user_id;
	public String desc;
	public String email;
	public String phone;
	public Contact(){};
	public static Contact parse(JSONObject original_values) throws JSONException{
        Contact c = new Contact();
        c.user_id = original_values.optLong("user_id");
        c.desc = original_values.optString("desc");
        c.email = original_values.optString("email");
        c.phone = original_values.optString("phone");
        return c;
    }
}
