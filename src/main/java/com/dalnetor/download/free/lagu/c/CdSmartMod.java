package com.dalnetor.download.free.lagu.c;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Animation and date helpers.
 */
public class CdSmartMod {

    private final Context context;

    public CdSmartMod(Context context) {
        this.context = context;
    }

    // endless spin around the view's centre, at constant speed (splash logo)
    public static Animation rotate() {
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(2000);
        rotate.setRepeatCount(Animation.INFINITE);
        return rotate;
    }

    // the device's zone
    public DateTimeZone timeZone() {
        return DateTimeZone.getDefault();
    }

    // e.g. "05 Mar 2019 14:20", in the given zone and the app's locale
    @SuppressWarnings("deprecation")
    public DateTimeFormatter formatter(DateTimeZone zone) {
        return DateTimeFormat.forPattern("dd MMM yyyy HH:mm")
                .withZone(zone)
                .withLocale(context.getResources().getConfiguration().locale);
    }

}
