/*
 * Stand-in for the ads library's banner view; no registry here serves the library in a form that
 * runs. It is an empty placeholder view of the banner's size: no ad is ever loaded into it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdSize size;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        this.size = size;
    }

    /**
     * Ignored here, unlike the library, which keeps it.
     */
    public void setAdUnitId(String unitId) {
    }

    public void loadAd(AdRequest request) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(size.getWidthInPixels(getContext()), widthMeasureSpec),
                resolveSize(size.getHeightInPixels(getContext()), heightMeasureSpec));
    }
}
