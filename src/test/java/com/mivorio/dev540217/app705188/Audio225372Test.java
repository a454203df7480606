package com.mivorio.dev540217.app705188;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio225372Test {
	private ScreenTestSupport host;

	@Before
	public void setUp() {
		host = new ScreenTestSupport();
	}

	@Test
	public void showsItsPlaylist() {
		Audio225372 screen = host.open("Playlist 225372");
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Tone A", ScreenTestSupport.rowText(list, 0));
	}
}
