/*
 * Builds a plain-text send intent carrying the given url and starts it through a system chooser
 * titled with the share_intent string resource.
 */
package com.norvetro.sfnb;

import android.content.Context;
import android.content.Intent;

/**
 * Intent for third party applications.
 *
 */
public class ShareIntent {
	public static void ShareIntent(Context context, String URL) {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		// The "%s" format turns a null URL into the text "null" instead of passing null on.
		String shareBody = String.format("%s", URL);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		context.startActivity(Intent.createChooser(sharingIntent,
				context.getString(R.string.share_intent)));
	}
}
