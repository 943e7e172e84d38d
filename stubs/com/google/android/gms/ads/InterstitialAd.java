/*
 * Stand-in for the ads library's full-screen ad; no registry here serves the library in a form
 * that runs. No ad is ever loaded, so it never shows.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String unitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
