/*
 * Runnable that puts a fixed string on the system clipboard, choosing the clipboard API by
 * platform level.
 */
package ext.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import ralrarex.android.ui.IApplication;

public final class ClipboardCopyTask implements Runnable {

	final String text;

	public ClipboardCopyTask(String text) {
		this.text = text;
	}

	@Override
	public final void run() {
		final IApplication app = IApplication.getInstance();
		// API 11 and later take a ClipData labelled "text_data" holding one plain-text item.
		// Earlier releases only offer the deprecated text ClipboardManager and its setText.
		if (Build.VERSION.SDK_INT >= 11) {
			final ClipboardManager manager = (ClipboardManager) app
					.getSystemService(Context.CLIPBOARD_SERVICE);
			final ClipData.Item item = new ClipData.Item(text);
			final String[] mimeType = new String[1];
			mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
			final ClipData clip = new ClipData("text_data", mimeType, item);
			manager.setPrimaryClip(clip);
		} else {
			@SuppressWarnings("deprecation")
			final android.text.ClipboardManager manager = (android.text.ClipboardManager) app
					.getSystemService(Context.CLIPBOARD_SERVICE);
			manager.setText(text);
		}
	}
}
