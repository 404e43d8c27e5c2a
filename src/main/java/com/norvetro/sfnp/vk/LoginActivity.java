/*
 * Runs VK sign-in in a WebView and returns the outcome to the activity that started it. onCreate
 * loads the authorize address with the app's client id, audio and video scope, and the API
 * version. The WebView client watches every page start. Once an address begins with the redirect
 * page, parseUrl reads the fragment and finishes with RESULT_OK plus "token" and "user_id" extras,
 * or with RESULT_CANCELED.
 */
package com.norvetro.sfnp.vk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvaza.kate.api.Api;
import com.norvetro.sfnp.R;

import unnamed.LogCatBroadcaster;

/**
 * VK sign-in in a WebView (implicit flow). The sign-in address is the setting "vk.oauth.url";
 * the redirect to its blank page carries the token and the user id back.
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		WebView webView = (WebView) findViewById(R.id.vkontakteview);
		// The sign-in pages need JavaScript.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new VkontakteWebViewClient());
		// The redirect address is encoded because it is a full address nested in the query; it and
		// the check in onPageStarted both come from redirectUrl, so they always match.
		webView.loadUrl(oauthUrl() + "authorize?client_id=" + VkActivity.api.api_id
				+ "&scope=audio,video&display=mobile&response_type=token&v=" + Api.VERSION
				+ "&redirect_uri=" + Uri.encode(redirectUrl()));
	}

	private static String oauthUrl() {
		// Must end with a slash, since "authorize" and "blank.html" are appended to it directly.
		return System.getProperty("vk.oauth.url", "https://oauth.vk.com/");
	}

	private static String redirectUrl() {
		return oauthUrl() + "blank.html";
	}

	class VkontakteWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Reacting at page start catches the token before the blank page loads; any page under
			// that prefix ends the activity.
			if (url.startsWith(redirectUrl()))
				parseUrl(url);
		}
	}

	private void parseUrl(String url) {
		// The redirect puts its values in the fragment, as a query string.
		Uri values = Uri.parse("?" + Uri.parse(url).getEncodedFragment());
		// For example, "...blank.html#access_token=abc&user_id=42" becomes
		// "?access_token=abc&user_id=42", so this yields "abc". With no fragment the text is
		// "?null", the token is null, and the result is RESULT_CANCELED.
		String token = values.getQueryParameter("access_token");
		// Success needs both a token and no error parameter.
		if (token != null && values.getQueryParameter("error") == null) {
			Intent intent = new Intent();
			intent.putExtra("token", token);
			intent.putExtra("user_id", Long.parseLong(values.getQueryParameter("user_id")));
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}
		// finish runs on both branches, so the caller always gets a result once the redirect page
		// starts.
		finish();
	}
}
