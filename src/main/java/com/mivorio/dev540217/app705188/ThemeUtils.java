/*
 * Resolves theme attributes to resource ids and colours. It derives the inactive-control colour by
 * scaling a colour's alpha by the theme's disabledAlpha.
 */
package com.mivorio.dev540217.app705188;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours the music controls take from the theme and from the toolbar's theme overlay.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource id a theme attribute points at, such as the toolbar's theme overlay; 0 if none. */
	static int getThemeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs set to true follows attribute chains to the final resource, whose id is
		// returned.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The colour of a theme attribute, such as colorPrimary. */
	static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The resolve result is ignored, so an attribute the theme lacks returns the new
		// TypedValue's data, which is 0.
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	/** The context with a theme overlay applied. */
	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of a (themed) context: the colour of active controls on the toolbar. */
	static int getTextColor(Context themed) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, Color.WHITE);
		// recycle hands the array back to the framework, so the value must be read before this
		// call.
		a.recycle();
		return color;
	}

	/** The given colour at the (themed) context's disabled alpha: the colour of inactive controls. */
	static int getSecondaryTextColor(Context themed, int color) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		// Example: 0xFF336699 with disabledAlpha 0.5 gives round(127.5) = 128, so the result is
		// 0x80336699; the RGB bits are kept.
		return (color & 0x00FFFFFF) | (Math.round(alpha * Color.alpha(color)) << 24);
	}
}
