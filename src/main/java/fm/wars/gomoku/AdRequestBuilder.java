/*
 * Decides whether banner ads load and builds their requests: shouldLoad always answers true, and
 * build returns a request with nothing added to the builder.
 */
package fm.wars.gomoku;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/**
 * Builds the banner ad requests. The app sells no ad-free option, so every user is unpaid and ads
 * are always on; the ads SDK here is a stand-in that loads nothing.
 */
public class AdRequestBuilder {
	AdRequestBuilder(Context context) {
	}

	/** Whether ads are on for this user. */
	boolean shouldLoad() {
		return true;
	}

	AdRequest build() {
		return new AdRequest.Builder().build();
	}
}
