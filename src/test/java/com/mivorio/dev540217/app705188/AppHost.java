/*
 * Prints the start screen's title and rows from a Robolectric run. When the row system property is
 * set, it then opens that row's screen through ScreenTestSupport and prints each playlist row.
 */
package com.mivorio.dev540217.app705188;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's host for the README's start command (not a test): Robolectric creates the application and the start
 * screen as Android does, and this prints the rows the start screen lists; with -Drow=N it opens row N's screen
 * and prints its playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void start() {
		ScreenTestSupport host = new ScreenTestSupport();
		Activity000 start = Robolectric.setupActivity(Activity000.class);
		ListView rows = AppStartTest.rows(start);
		System.out.println(start.getTitle());
		for (int i = 0; i < rows.getCount(); i++) {
			System.out.println("  " + i + ": " + rows.getAdapter().getItem(i));
		}
		String row = System.getProperty("row");
		if (row != null) {
			// The row value is an index into the start list, but the row's text, not its index,
			// names the screen for host.open. A non-number makes parseInt throw
			// NumberFormatException.
			Activity screen = host.open((String) rows.getAdapter().getItem(Integer.parseInt(row)));
			System.out.println(screen.getTitle());
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
				System.out.println("  " + ScreenTestSupport.rowText(screen, i));
			}
		}
	}
}
