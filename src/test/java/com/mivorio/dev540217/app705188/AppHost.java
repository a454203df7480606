package com.mivorio.dev540217.app705188;

import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's host for the README's start command (not a test): Robolectric creates the application and the start
 * screen as Android does, and this prints the rows the start screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void start() {
		Activity000 start = Robolectric.setupActivity(Activity000.class);
		ListAdapter rows = ((ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0)).getAdapter();
		System.out.println(start.getTitle());
		for (int i = 0; i < rows.getCount(); i++) {
			System.out.println("  " + i + ": " + rows.getItem(i));
		}
	}
}
