/*
 * Text span that draws its range in a typeface loaded from the app's assets under fonts/. Loaded
 * typefaces are shared through a static cache keyed by name, so spans with the same name load the
 * file once.
 */
package com.norvetro.sfnp.classes;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

public class TypefacesSpan extends MetricAffectingSpan {

	/**
	 * Holds at most 12 typefaces, one unit per entry, and evicts the least recently used.
	 */
	private static LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(12);

	private Typeface mTypeface;

	public TypefacesSpan(Context context, String typefaceName) {
		mTypeface = sTypefaceCache.get(typefaceName);
		if (mTypeface == null) {
			mTypeface = Typeface.createFromAsset(context
					.getApplicationContext().getAssets(), "fonts/" + typefaceName);
			sTypefaceCache.put(typefaceName, mTypeface);
		}
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		// Measure and draw set the same typeface and flag, so text is measured exactly as it is
		// drawn.
		p.setTypeface(mTypeface);
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setTypeface(mTypeface);
		tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
