package com.mivorio.dev540217.app705188;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void applicationStarts() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
	}
}
