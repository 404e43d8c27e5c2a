/*
 * A single shared instance holds the access token and user id, which save writes to and restore
 * reads from the default shared preferences under the keys access_token and user_id.
 */
package com.norvetro.sfnp.vk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Класс для хранения сведений об учетной записи (токен и ID).
 */
public class Account {

	// Настроечные данные

	public static final Account account = new Account();

	public String access_token;
	public long user_id;

	Account() {
	}

	public void save(Context context) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putString("access_token", access_token);
		editor.putLong("user_id", user_id);
		editor.commit();
	}

	public void restore(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// If nothing was saved yet, the token is null and the user id is 0.
		access_token = sp.getString("access_token", null);
		user_id = sp.getLong("user_id", 0);
	}
}
