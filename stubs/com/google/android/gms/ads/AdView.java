/*
 * Stand-in for Google's banner view, which no registry reached here serves. No ad service is
 * asked: once an ad is loaded it shows a plain grey placeholder area, 50 dp high.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fetches no ad, unlike Google's view.
     */
    public void loadAd(AdRequest adRequest) {
        setMinimumHeight((int) (50 * getResources().getDisplayMetrics().density));
        setBackgroundColor(Color.LTGRAY);
    }
}
