/*
 * Common setup for all screens. onCreate calls the abstract setContentView() hook and shows the Up
 * arrow when isParentReachable() says so. onPostCreate reports the theme's primary colour through
 * onToolbarSwatchReady(), and onOptionsItemSelected sends Up to the first class in
 * getParentClassNamesArray() that loads. Subclasses switch these on by overriding the protected
 * hooks, which all default to off or empty.
 */
package com.mivorio.dev540217.app705188;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view through the setContentView() hook, titles the toolbar, hands the
 * toolbar's colour to onToolbarSwatchReady and navigates Up to the first parent that getParentClassNamesArray names.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity's Up button has a parent to go to.
	 */
	public static class ParentReachability {
		/**
		 * The variant argument is not used; the answer depends only on whether a parent class
		 * loads.
		 */
		public boolean isReachable(Activity activity, String variant) {
			return activity instanceof MivorioActivity && ((MivorioActivity) activity).getParentClass() != null;
		}
	}

	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * No names by default, so getParentClass() returns null and Up is not handled.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/**
	 * Called once the toolbar's colours are known; -1 stands for a colour that isn't.
	 */
	protected void onToolbarSwatchReady(int background, int foreground) {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean create) {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the action bar is read, so whatever the subclass's setContentView() sets up
		// is in place first.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (isToolbarEnabled() && actionBar != null) {
			// The Up arrow shows only when the toolbar is enabled and isParentReachable() is
			// overridden to return true.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/** The toolbar's colour is known once the screen has built its views. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			TypedValue color = new TypedValue();
			// The background is colorPrimary from the theme, or -1 when the theme has none; the
			// foreground is always -1.
			onToolbarSwatchReady(getTheme().resolveAttribute(R.attr.colorPrimary, color, true) ? color.data : -1, -1);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Class<?> parent = getParentClass();
		// Up is handled only when a parent class loads; every other item, and Up without a parent,
		// goes to the superclass.
		if (item.getItemId() == android.R.id.home && parent != null) {
			// CLEAR_TOP brings an existing parent instance forward, closing the screens above it,
			// instead of stacking a new one.
			startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private Class<?> getParentClass() {
		// The first name that loads wins; for example, with ["a.B", "c.D"] and no class a.B, c.D
		// is the parent.
		for (String name : getParentClassNamesArray()) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				// the next name may be there
			}
		}
		return null;
	}
}
