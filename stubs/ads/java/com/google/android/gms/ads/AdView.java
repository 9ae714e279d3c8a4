// Stand-in for the Google Mobile Ads SDK on machines without it.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void loadAd(AdRequest adRequest) {
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        addView(placeholder);
    }
}
