/*
 * Feeds raw angles to the listener and checks that each one is rounded to the nearest quarter
 * turn, and that the unknown value sets it back to -1.
 */
package com.SytaLio.camera;

import static org.junit.Assert.assertEquals;

import android.view.OrientationEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayOrientationEventListenerTest {
	@Test
	public void roundsToTheNearestQuarterTurnAndForgetsAnUnknownOne() {
		DisplayOrientationEventListener listener =
				new DisplayOrientationEventListener(RuntimeEnvironment.getApplication());
		// 315 + 45 = 360 gives 360, which wraps to 0, and so does 359; 134 + 45 = 179 stays at 90.
		int[][] cases = {{44, 0}, {45, 90}, {134, 90}, {200, 180}, {300, 270}, {315, 0}, {359, 0}};
		for (int[] c : cases) {
			listener.onOrientationChanged(c[0]);
			assertEquals("orientation " + c[0], c[1], listener.getOrientation());
		}
		listener.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);
		assertEquals(-1, listener.getOrientation());
	}
}
