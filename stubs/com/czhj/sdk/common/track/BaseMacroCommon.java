// Stands in for com.czhj.sdk.common.track.BaseMacroCommon of the outside czhj common library (no registry serves it).
package com.czhj.sdk.common.track;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/** Macro keys (e.g. "_EVENT_") and their values, put into a tracking URL in place of the keys. */
public class BaseMacroCommon {

    private final Map<String, String> macros = new LinkedHashMap<>();

    public void addMarcoKey(String key, String value) {
        macros.put(key, value);
    }

    /** The URL with every added key replaced by its URL-encoded value (a null value becomes empty). */
    public String macroProcess(String url) {
        String result = url;
        for (Map.Entry<String, String> entry : macros.entrySet()) {
            String value = entry.getValue() == null ? "" : Uri.encode(entry.getValue());
            result = result.replace(entry.getKey(), value);
        }
        return result;
    }
}
