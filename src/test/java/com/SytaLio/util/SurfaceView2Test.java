/*
 * Measures PlayVideoManager.SurfaceView2 with an exact width of 640 and an at-most height of 480,
 * both with and without a dimension set.
 */
package com.SytaLio.util;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SurfaceView2Test {
	private static PlayVideoManager.SurfaceView2 measured(int[] dimension) {
		PlayVideoManager.SurfaceView2 view =
				new PlayVideoManager.SurfaceView2(RuntimeEnvironment.getApplication());
		// A null dimension skips setDimension, leaving the view's default measurement.
		if (dimension != null)
			view.setDimension(dimension[0], dimension[1], dimension[2]);
		view.measure(MeasureSpec.makeMeasureSpec(640, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(480, MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void measuresTheSquareByTheVideoAspect() {
		PlayVideoManager.SurfaceView2 view = measured(new int[] {1920, 1080, 300});
		// With 1920 by 1080 and 300, the height is 300 and the width is 300 * 1920 / 1080 =
		// 533.33, truncated to 533.
		assertEquals(533, view.getMeasuredWidth());
		assertEquals(300, view.getMeasuredHeight());
	}

	@Test
	public void keepsTheResolvedSizeWithoutADimension() {
		PlayVideoManager.SurfaceView2 view = measured(null);
		assertEquals(640, view.getMeasuredWidth());
		// Without a dimension, the exact width of 640 is kept and the height comes out as 0.
		assertEquals(0, view.getMeasuredHeight());
	}
}
