/*
 * Runs Robolectric tests of the sfnb helpers, each through a real MainActivity: BaseActivity's
 * finding and saving of a URL, ShareIntent's chooser, and CopyLink's clipboard.
 */
package com.norvetro.sfnb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.norvetro.sfnp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SfnbTest {

	@Test
	public void baseActivityFindsAndKeepsTheUrl() {
		BaseActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("example.com/v?id=1", activity.getUrl("see http://example.com/v?id=1 now"));
		assertEquals("", activity.getUrl("no address here"));
		// The field is cleared between saveUrl and loadUrl, so the value must come back from
		// storage rather than memory.
		activity.url = "example.com/a";
		activity.saveUrl();
		activity.url = null;
		activity.loadUrl();
		assertEquals("example.com/a", activity.url);
	}

	@Test
	public void shareOffersAChooserWithTheText() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Sharing starts a chooser titled "Поделиться" that wraps a send intent carrying the text
		// in EXTRA_TEXT.
		ShareIntent.ShareIntent(activity, "http://savefrom.net/?url=example.com");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Поделиться", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://savefrom.net/?url=example.com", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void copyLinkPutsTheTextOnTheClipboard() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Read back through the same service, the first clip item holds exactly the given text.
		CopyLink.Clipboard(activity, "http://savefrom.net/?url=example.com");
		ClipboardManager clipboard = (ClipboardManager) activity
				.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://savefrom.net/?url=example.com",
				clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
