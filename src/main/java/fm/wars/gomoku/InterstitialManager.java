/*
 * Wraps one interstitial ad for an activity that implements InterstitialListener. The constructor
 * starts loading the ad. show() displays it only when it has loaded and the minimum interval has
 * passed, then requests the next one. Either way, show() calls both listener callbacks right
 * after, without waiting for the ad to close.
 */
package fm.wars.gomoku;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import fm.wars.reversi.R;

/**
 * Shows a full-screen ad between solving problems and tells the activity when it is gone. An ad
 * that has not loaded counts as dismissed at once, so the quota is reset all the same.
 */
public class InterstitialManager {
	/** Implementers override the callback they need; both are called on dismissal. */
	public interface InterstitialListener {
		default void onAdDismissed() {}
		default void onQuotaReset() {}
	}

	private final InterstitialListener listener;
	private final InterstitialAd ad;
	private final long minIntervalMs;
	/**
	 * Zero until the first ad is shown, so the first loaded ad always passes the interval check.
	 */
	private long lastShown;

	/** The activity must be an InterstitialListener; ads are shown at most once every minIntervalSec seconds. */
	public InterstitialManager(Activity activity, int minIntervalSec) {
		// A cast, so an activity that does not implement the listener fails here with
		// ClassCastException.
		listener = (InterstitialListener) activity;
		minIntervalMs = minIntervalSec * 1000L;
		ad = new InterstitialAd(activity);
		ad.setAdUnitId(activity.getString(R.string.interstitial_ad_unit_id));
		ad.loadAd(new AdRequest.Builder().build());
	}

	public void show() {
		long now = System.currentTimeMillis();
		// E.g. with a 60 s interval and an ad shown at t, a call at t+30 s skips the ad but still
		// resets the quota below.
		if (ad.isLoaded() && now - lastShown >= minIntervalMs) {
			lastShown = now;
			ad.show();
			ad.loadAd(new AdRequest.Builder().build());
		}
		listener.onAdDismissed();
		listener.onQuotaReset();
	}
}
