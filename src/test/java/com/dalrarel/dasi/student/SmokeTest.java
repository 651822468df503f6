package com.dalrarel.dasi.student;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void settings() {
		assertEquals("http://127.0.0.1:8765/api/", RuntimeEnvironment.getApplication().getString(R.string.apiURL));
		assertEquals(LocationApplication.class, RuntimeEnvironment.getApplication().getClass());
	}
}
