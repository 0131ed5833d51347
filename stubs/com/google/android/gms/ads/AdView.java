/*
 * Stand-in for the ad service's banner view; no ad service can be had here. It is an empty view
 * of the layout's size; loading an ad does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
