// Stand-in for the ads SDK's InterstitialAd: every load succeeds with a blank ad that opens and closes at once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    /** A test may set it: show then reports that the ad failed to show, as the SDK can. */
    public static boolean showFails = false;

    private FullScreenContentCallback fullScreenContentCallback;

    /** Posts onAdLoaded with a new blank ad to the main looper. */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        // Never calls onAdFailedToLoad and ignores the context, unit and request, unlike the SDK.
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd()));
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /** Reports the ad as shown at once, then posts its dismissal to the main looper. */
    public void show(Activity activity) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        // Without a callback nothing happens; the SDK would still show the ad.
        if (callback == null) {
            return;
        }
        if (showFails) {
            callback.onAdFailedToShowFullScreenContent(new AdError(0, "Ad failed to show."));
            return;
        }
        callback.onAdShowedFullScreenContent();
        new Handler(Looper.getMainLooper()).post(callback::onAdDismissedFullScreenContent);
    }
}
