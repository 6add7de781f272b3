package com.SytaLio.camera;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * {@code DisplayOrientationEventListener} keeps the last device orientation,
 * rounded to the nearest multiple of 90 degrees.
 */
class DisplayOrientationEventListener extends OrientationEventListener {
	/** Last orientation: 0, 90, 180 or 270, or -1 while it is unknown. */
	private int mOrientation = ORIENTATION_UNKNOWN;
	
	/**
	 * Constructs a {@code DisplayOrientationEventListener} object.
	 * @param context	the context.
	 */
	DisplayOrientationEventListener(final Context context) {
		super(context);
	}
	
	@Override
	public void onOrientationChanged(final int orientation) {
		// For example, 44 gives 0, 45 gives 90 and 330 gives 0.
		if (ORIENTATION_UNKNOWN == orientation)
			mOrientation = ORIENTATION_UNKNOWN;
		else
			mOrientation = ((orientation + 45) / 90 * 90) % 360;
	}
	
	/**
	 * Gets the orientation.
	 * @return	the angle by which the recording should be rotated
	 * 			clockwise, or -1 for no rotation.
	 */
	public int getOrientation() {
		return mOrientation;
	}
}
