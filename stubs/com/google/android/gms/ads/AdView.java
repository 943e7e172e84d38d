/*
 * Stand-in for the ads library's banner view; no registry here serves the library in a form that
 * runs. It is an empty placeholder view: no ad is ever loaded into it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String unitId) {
    }

    public void loadAd(AdRequest request) {
    }
}
