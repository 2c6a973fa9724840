/*
 * Exposes clipboard paste and copy to the engine. Each entry point hands its JSON request string
 * to Utils, which parses it and runs the handler on the UI thread, then sends the filled response
 * back to the web view because the handler returns true.
 */
package com.common.general;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtils {
	private static final String LABEL = "youyou-Label";

	// 粘贴 Paste
	public static void readFromClipboard(final String engineRequestString) {
		Utils.invokeEngineExpressOnUiThread(engineRequestString, (request, response) -> {
			ClipboardManager clipboard = (ClipboardManager) Utils.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			boolean ret = false;
			if (clipboard != null) {
				ClipData clip = clipboard.getPrimaryClip();
				if (clip != null && clip.getItemCount() > 0) {
					// Only the first clip item is read; when an item has both text and a URI, the
					// text wins.
					ClipData.Item item = clip.getItemAt(0);
					if (item != null) {
						if (item.getText() != null) {
							response.getRetValue().put("text", item.getText().toString());
							ret = true;
						} else if (item.getUri() != null) {
							response.getRetValue().put("text", item.getUri().toString());
							ret = true;
						}
					}
				}
			}
			// Any miss still answers with an empty text field: no clipboard service, an empty
			// clip, or an item with neither text nor a URI.
			if (!ret) {
				response.getRetValue().put("text", "");
			}
			return true;
		});
	}

	// 复制  Copy
	public static void writeToClipboard(final String engineRequestString) {
		Utils.invokeEngineExpressOnUiThread(engineRequestString, (request, response) -> {
			ClipboardManager clipboard = (ClipboardManager) Utils.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				ClipData clip = ClipData.newPlainText(LABEL, request.getParams().getString("text"));
				clipboard.setPrimaryClip(clip);
			}
			return true;
		});
	}
}
