// Stand-in for the ads SDK's banner AdView: shows a grey "Ad" placeholder instead of an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Ignores the request and ad unit and draws a 50dp placeholder instead of fetching an ad.
     */
    public void loadAd(AdRequest request) {
        removeAllViews();
        TextView label = new TextView(getContext());
        label.setText("Ad");
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.BLACK);
        label.setBackgroundColor(Color.parseColor("#9E9E9E"));
        int height = (int) (50 * getResources().getDisplayMetrics().density);
        addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }
}
