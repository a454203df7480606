/*
 * Opens the store page named by the Market161791_sublink resource, targeting Amazon, another
 * store's URL from StoreUtils, or Google Play, passing openUrl a primary URI and a web URL.
 */
package com.mivorio.dev540217.app705188;

import android.content.Context;
import android.widget.Toast;

public class Market161791 {
	public void runIntent(final Context context) {
		final String subLink = context.getApplicationContext().getResources().getString(R.string.Market161791_sublink);
		if (StoreUtils.isAmazonStore()) {
			final String appPackage = StoreUtils.amazonAppId(subLink);
			// An empty Amazon id shows a toast instead of opening anything.
			if (appPackage.length() > 0)
				StoreUtils.openUrl(context, "amzn://apps/" + appPackage, "http://www.amazon.com/gp/mas/dl/" + appPackage);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		} else if (StoreUtils.isOtherStore()) {
			String url = StoreUtils.marketUrl(context, subLink);
			// A null or empty store URL does nothing.
			if (url != null && !url.equals(""))
				StoreUtils.openUrl(context, url, url);
		} else {
			StoreUtils.openUrl(context, "market://" + subLink, subLink.startsWith("details?") || subLink.startsWith("developer?") ? "http://play.google.com/store/apps/" + subLink : subLink.startsWith("dev?") ? ("https://play.google.com/store/apps/" + subLink) : ("http://play.google.com/store/" + subLink));
		}
	}
}
