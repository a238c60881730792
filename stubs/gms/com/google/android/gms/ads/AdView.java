/*
 * Stand-in for the Google Mobile Ads banner view, which cannot be had here: an empty view that
 * takes no room and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /**
     * Ignores the request and shows no ad, unlike the Google Mobile Ads AdView, which requests and
     * displays one.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
