package com.norvetro.sfnb;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.LogCatBroadcaster;

public class BaseActivity extends FragmentActivity {

	public EditText editText;
	public Button install;

	public String url;
	/**
	 * Prefix prepended to the current url when it is copied or shared.
	 */
	public String savefrom = "http://savefrom.net/?url=";
	
	public final String SAVE_TEXT = "SAVE_TEXT";
	public final String SAVE_EDIT_TEXT = "SAVE_EDIT_TEXT";

	public SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
		// Must follow super.onCreate. The theme has to provide an action bar, since getActionBar()
		// returns null otherwise.
		showActionBar();
	}

	/**
	 * Extracts the url from the given text.
	 * @param text - text that may contain an http url.
	 * @return the url without the leading "http://", or an empty string if none is found.
	 */
	public String getUrl(String text) {
		String URLSTART = "http://([^\\s]+)\\s?";
		Matcher m = Pattern.compile(URLSTART).matcher(text);
		if (m.find())
			return m.group(1);
		return "";
	}

	/**
	 * Some actionBar configurations.
	 */
	public void showActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
	}

	/**
	 * Copy current link to the clipboard.
	 */
	private void linkCopy() {
		String string = savefrom + url;
		CopyLink.Clipboard(BaseActivity.this, string);
		Toast.makeText(getApplicationContext(),
				"\u0421\u0441\u044b\u043b\u043a\u0430 \u0441\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d\u0430 \u0432 \u0431\u0443\u0444\u0435\u0440 \u043e\u0431\u043c\u0435\u043d\u0430!",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Share link to a third-party application.
	 */
	private void linkShare() {
		// The local url shadows the field, so this.url is the stored value being prefixed.
		String url = savefrom + this.url;
		ShareIntent.ShareIntent(this, url);
	}

	/**
	 * Toast that displays the "no text" message.
	 */
	private void toastNotext() {
		Toast.makeText(getApplicationContext(), R.string.toast_Notext,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Save the current url.
	 */
	public void saveUrl() {
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor committer = pref.edit();
		committer.putString(SAVE_EDIT_TEXT, url);
		// commit() writes synchronously on the calling thread. A null url removes the key.
		committer.commit();
	}

	/**
	 * Load previously saved url.
	 */
	public void loadUrl() {
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Yields an empty string when nothing has been saved yet.
		url = pref.getString(SAVE_EDIT_TEXT, "");
	}
}
