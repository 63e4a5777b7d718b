// Stand-in for Google Mobile Ads (not rebuilt here): initialisation completes on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
    public interface OnInitializationCompleteListener {
        void onInitializationComplete();
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Completes without initialising anything, unlike Google Mobile Ads.
        new Handler(Looper.getMainLooper()).post(listener::onInitializationComplete);
    }
}
