// Stand-in for the Google Mobile Ads SDK (not served by any registry here): a banner view for
// layouts. With no ad to serve, each load ends in onAdFailedToLoad, as it does offline.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    /**
     * These do nothing here, whereas the SDK pauses, resumes and frees the banner.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
