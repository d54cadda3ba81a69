package com.dalnetor.download.free.lagu.a;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.dalnetor.download.free.lagu.d.DaAdmobAd;

/**
 * Base of the screens: makes the ad helper before the subclass's onCreate goes on, and closes the
 * whole app on exit().
 */
public class AaActiHead extends AppCompatActivity {

    public DaAdmobAd adSaktis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adSaktis = new DaAdmobAd(this);
    }

    // closes every activity of the app (finish() on SDKs before 16)
    public void exit() {
        ActivityCompat.finishAffinity(this);
    }

    @Override
    protected void onDestroy() {
        adSaktis.onDestroy();
        super.onDestroy();
    }

}
