package com.dalnetor.download.free.lagu.a;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.dalnetor.download.free.R;

/**
 * Made each time a music page has loaded. Counts those pages and, every BATAS pages, asks the user
 * to rate the app, until the user rates it or says never.
 */
public class AhRatings {

    private static final int BATAS = 5;

    private final Activity activity;
    private final SharedPreferences rating;

    public AhRatings(Activity activity) {
        this.activity = activity;
        rating = activity.getSharedPreferences(activity.getPackageName() + "_rating", Context.MODE_PRIVATE);

        // answered once (rate or never): never asks again
        if (rating.getBoolean("dijawab", false)) return;

        int hitung = rating.getInt("hitung", 0) + 1;
        rating.edit().putInt("hitung", hitung).apply();
        if (hitung % BATAS == 0) tanya();
    }

    private void tanya() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.ah1_rating_title);
        builder.setMessage(R.string.ah2_rating_message);
        builder.setPositiveButton(R.string.ah3_rating_rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dijawab();
                dialog.dismiss();
                bukaStore();
            }
        });
        builder.setNegativeButton(R.string.ah4_rating_never, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dijawab();
                dialog.dismiss();
            }
        });
        // later: just closes, the count goes on
        builder.setNeutralButton(R.string.ah5_rating_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (!activity.isDestroyed() && !activity.isFinishing())
            builder.create().show();
    }

    private void dijawab() {
        rating.edit().putBoolean("dijawab", true).apply();
    }

    // the store app's page of this package, else the store's web page
    private void bukaStore() {
        String paket = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + paket)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + paket)));
        }
    }

}
