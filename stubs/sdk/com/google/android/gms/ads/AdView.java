package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the ad network's banner (not served): a plain text placeholder that shows where the
 * banner goes once a request is loaded, and keeps that request. No ad server is reached.
 */
public class AdView extends TextView {
    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only keeps the request and shows text, whereas the real banner fetches an ad.
     */
    public void loadAd(AdRequest request) {
        this.request = request;
        setText("Ad");
    }

    public AdRequest getRequest() {
        return request;
    }

    public void pause() {
    }

    public void resume() {
    }
}
