package com.dalnetor.download.free.lagu.d;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;

/**
 * Loads a drawable, vector or bitmap, through the support library (vectors work on old SDKs).
 */
public class DfPector {

    // resources is not needed: AppCompatResources reads them from the context
    public Drawable getDrawable(Context context, Resources resources, int id) {
        return AppCompatResources.getDrawable(context, id);
    }

}
