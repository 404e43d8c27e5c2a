/*
 * Maps a format label to a display color. A label found in types gets the color at the same index,
 * and anything else gets a fixed gray.
 */
package com.norvetro.sfnp;

import android.graphics.Color;

public class ColorGenerator {

	private static String[] types = { "FLV 240p", "MP4 360p", "MP4 720p",
			"WebM 360p", "3GP 144p", "3GP 240p", "MP4 480p", "MP4 1080p",
			"MP3", "zip" };
	private static String[] color = { "009688", "673ab7", "8bc34a", "ffeb3b",
			"3f51b5", "e51c23", "795548", "259b24", "607d8b", "5677fc",
			"e91e63", "9c27b0", "ff9800", "ff5722", "03a9f4", "00bcd4" };

	public ColorGenerator() {
	}

	public static int getColor(String string) {

		for (int i = 0; i < types.length; i++) {
			// The match is exact and case-sensitive, and a null label throws here.
			if (string.equals(types[i])) {
				return Color.parseColor("#" + color[i]);
			}
		}
		return Color.parseColor("#666666");
	}
}
