/*
 * Picks a label string: a resource string, or the app's own label as a fallback.
 */
package com.mivorio.dev540217.app705188;

import android.content.Context;

/**
 * The label a share text falls back to.
 */
final class IconLabels {
	private IconLabels() {
	}

	/** The string with the given id, or the application's label where the id is -1. */
	static String getLabel(Context context, int resId) {
		// -1 is the marker for "use the application label"; any other value is passed to
		// getString().
		return resId != -1 ? context.getString(resId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
