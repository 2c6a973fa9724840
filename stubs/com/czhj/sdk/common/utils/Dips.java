// Stands in for com.czhj.sdk.common.utils.Dips of the outside czhj common library (no registry serves it).
package com.czhj.sdk.common.utils;

import android.content.Context;
import android.util.TypedValue;

public class Dips {

    public static int asIntPixels(float dips, Context context) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static int dipsToIntPixels(float dips, Context context) {
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
