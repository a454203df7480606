/*
 * Checks the start screen: its last row is the store link, and a tap on that row sends a view
 * intent for the app's market page.
 */
package com.mivorio.dev540217.app705188;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	static ListView rows(Activity000 start) {
		// The start list is found as the first child of the content frame, so the screen's layout
		// must put the ListView at its root.
		return (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void startScreenListsTheStoreLinkLast() {
		ListView list = rows(Robolectric.setupActivity(Activity000.class));
		assertEquals("Rate this app", list.getAdapter().getItem(list.getCount() - 1));
	}

	@Test
	public void storeRowOpensTheStore() {
		Activity000 start = Robolectric.setupActivity(Activity000.class);
		ListView list = rows(start);
		// Clicking by position with a null view drives the list's item listener directly.
		list.performItemClick(null, list.getCount() - 1, 0);
		Intent sent = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals("market://details?id=com.mivorio.dev540217.app705188", sent.getDataString());
	}
}
