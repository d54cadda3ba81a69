package com.dalnetor.download.free.lagu.d;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN of the ad network wrapper. The ad SDK is not part of this build, so this class shows
 * no ad at all: the banner containers stay empty, no interstitial is loaded and
 * showInterstitial() always returns false, so every screen goes on at once.
 */
public class DaAdmobAd {

    public DaAdmobAd(Activity activity) {
        // nothing to set up: no ad network
    }

    // smart banner: none, the container stays empty
    public void smartBanner(LinearLayout layout) {
    }

    // 320x50 banner: none
    public void fbBanner50(LinearLayout layout) {
    }

    // 300x250 banner: none
    public void fbBanner250(LinearLayout layout) {
    }

    // would preload an interstitial: none
    public void getInterstitial() {
    }

    // no interstitial is ever shown, so callers never wait for one
    public boolean showInterstitial() {
        return false;
    }

    public void onDestroy() {
    }

}
