/*
 * Checks that repeated calls for one namespace return the same ID and that another namespace gets
 * a different one, since each namespace has its own preferences file.
 */
package com.galvilor.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinsightIDTest {

	@Test
	public void oneStableIdPerNamespace() {
		Context context = RuntimeEnvironment.getApplication();
		String id = PinsightID.getPinsightID(context, "com.galvilor");
		// The second call reads the stored value rather than making a new UUID.
		assertEquals(id, PinsightID.getPinsightID(context, "com.galvilor"));
		assertNotEquals(id, PinsightID.getPinsightID(context, "com.other"));
	}
}
