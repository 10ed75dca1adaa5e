/*
 * Stand-in for the ad service's banner view, which is not rebuilt here: it inflates from XML,
 * shows a plain grey placeholder and loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Does nothing here, unlike the library's pause, which pauses the ad view's ongoing
     * processing.
     */
    public void pause() {
    }
}
