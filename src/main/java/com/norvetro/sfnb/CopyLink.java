/*
 * Replaces the primary clip with one plain-text item labeled "link"; the context must supply the
 * clipboard system service.
 */
package com.norvetro.sfnb;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts a link on the clipboard.
 */
public class CopyLink {
	public static void Clipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("link", text));
	}
}
