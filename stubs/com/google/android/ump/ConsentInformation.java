// Stand-in for the consent SDK (not served): the app's consent state. Until the consent form has
// been answered, consent is REQUIRED and a form is available; the answer is kept in the app's
// SharedPreferences.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    public static final class ConsentStatus {
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private static final String ANSWERED = "consent_answered";
    private final SharedPreferences preferences;

    ConsentInformation(Context context) {
        preferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public int getConsentStatus() {
        // Only REQUIRED or OBTAINED here; the SDK also reports UNKNOWN and NOT_REQUIRED.
        return isAnswered() ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
    }

    public boolean isConsentFormAvailable() {
        return !isAnswered();
    }

    public void requestConsentInfoUpdate(
            Activity activity,
            ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener onSuccess,
            OnConsentInfoUpdateFailureListener onFailure) {
        // Always succeeds without any network check; onFailure and the parameters are ignored.
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }

    void recordAnswer() {
        preferences.edit().putBoolean(ANSWERED, true).apply();
    }

    private boolean isAnswered() {
        return preferences.getBoolean(ANSWERED, false);
    }
}
