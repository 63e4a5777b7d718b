// Stand-in for the consent SDK (not served): showing the form records the person's answer, then
// reports the dismissal on the main thread.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed();
    }

    private final ConsentInformation consentInformation;

    ConsentForm(ConsentInformation consentInformation) {
        this.consentInformation = consentInformation;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Counts as answered at once, without showing anything, unlike the real form.
            consentInformation.recordAnswer();
            listener.onConsentFormDismissed();
        });
    }
}
