/*
 * Picks store behaviour from the build-time STORE constant and opens store links, falling back to
 * a browser.
 */
package com.mivorio.dev540217.app705188;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Links to the store this build is published in.
 */
final class StoreUtils {
	/** The store of this build: "google", "amazon", or another store's name. */
	private static final String STORE = "google";

	private StoreUtils() {
	}

	static boolean isAmazonStore() {
		return "amazon".equals(STORE);
	}

	static boolean isOtherStore() {
		// With STORE set to "google", both isAmazonStore and isOtherStore are false.
		return !isAmazonStore() && !"google".equals(STORE);
	}

	/** The package id in a sub-link such as "details?id=pkg", or "" if it names none. */
	static String amazonAppId(String subLink) {
		int start = subLink.indexOf("id=");
		// Example: "details?id=pkg&x=1" finds "id=" at index 8, skips its three characters and
		// keeps the text up to the first "&", giving "pkg".
		return start < 0 ? "" : subLink.substring(start + 3).split("&")[0];
	}

	/** No other store's link format is known, so no link is made for one. */
	static String marketUrl(Context context, String subLink) {
		return null;
	}

	/** Opens the store's own app at the primary URL, or the browser at the fallback where no app takes it. */
	static void openUrl(Context context, String primaryUrl, String fallbackUrl) {
		try {
			// FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application, start
			// the view.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(primaryUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
