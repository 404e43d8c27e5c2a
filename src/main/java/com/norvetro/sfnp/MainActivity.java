/*
 * Runs the launcher screen. It initializes the shared image loader once per process and shows the
 * action-bar title in a bundled font. Its menu sends the user to VkActivity or DownloadActivity.
 * showTitle and showText are static, so any screen can apply the same font through a span covering
 * the whole text.
 */
package com.norvetro.sfnp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.norvetro.sfnb.BaseActivity;
import com.norvetro.sfnp.classes.TypefacesSpan;
import com.norvetro.sfnp.vk.VkActivity;

/**
 * The launcher: its menu opens the VK screens and the downloads.
 */
public class MainActivity extends BaseActivity {

	/**
	 * Font asset name passed to TypefacesSpan; every title and text styled here uses it.
	 */
	private static final String FONT = "DejaVuSans-ExtraLight.ttf";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// DownloadActivity and VideoAdapter share this loader.
		ImageLoader imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so the check keeps a re-created activity from
		// initializing it again.
		if (!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		getActionBar().setIcon(R.drawable.ic_logo);
		showTitle(this, getString(R.string.app_name));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both known items start their screen and report the click as handled; any other id goes
		// to the superclass.
		if (item.getItemId() == R.id.vk) {
			startActivity(new Intent(this, VkActivity.class));
			return true;
		} else if (item.getItemId() == R.id.downloads) {
			startActivity(new Intent(this, DownloadActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static void showTitle(Activity activity, String title) {
		activity.getActionBar().setTitle(typeface(activity, title));
	}

	public static void showText(Context context, TextView textView, String text) {
		textView.setText(typeface(context, text));
	}

	/**
	 * The span covers 0 to length with EXCLUSIVE_EXCLUSIVE, so text inserted later at either end
	 * is not styled; empty text gets a zero-length span.
	 */
	private static SpannableString typeface(Context context, String text) {
		SpannableString s = new SpannableString(text);
		s.setSpan(new TypefacesSpan(context, FONT), 0, s.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}
}
