// Stand-in for the Google Mobile Ads SDK's banner view. There is no ad server: every load answers,
// after the call returns, with onAdFailedToLoad and no ad, so the view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    /** "No fill": the answer to every request, as no ad is ever served. */
    static final int NO_FILL = 3;

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        // Posted, so a listener set right after loadAd still hears the answer.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(NO_FILL);
                }
            }
        });
    }

    /** Drops the listener, so an answer still on its way reaches no one. */
    public void destroy() {
        adListener = null;
    }
}
