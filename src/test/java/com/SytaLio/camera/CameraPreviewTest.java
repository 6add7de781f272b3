/*
 * Tests how CameraPreview picks a preview size, lays out its surface and turns the camera display,
 * and how CameraHelper checks a mode. Each test instance opens Robolectric's shadow camera 0 once.
 */
package com.SytaLio.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
	private final Camera camera = Camera.open(0);

	@Test
	public void choosesThePreviewSizeByAspectThenByHeight() {
		List<Camera.Size> sizes = List.of(camera.new Size(1440, 1080), camera.new Size(640, 480),
				camera.new Size(1280, 720), camera.new Size(1920, 1080));
		// For 1600 by 900, the 16:9 sizes 1280x720 and 1920x1080 are both 180 from the height 900,
		// and 1280x720, the one listed first, is expected.
		assertEquals(camera.new Size(1280, 720), CameraPreview.getOptimalPreviewSize(sizes, 1600, 900));
		// No size is square, so the height decides: 480 is 520 off 1000, 720 is 280 off and 1080
		// is 80 off, which gives 1440x1080.
		assertEquals(camera.new Size(1440, 1080), CameraPreview.getOptimalPreviewSize(sizes, 1000, 1000));
		// A null size list gives null rather than throwing.
		assertNull(CameraPreview.getOptimalPreviewSize(null, 1600, 900));
	}

	/** In portrait the preview's width stands along the screen's height. */
	@Test
	public void laysThePreviewOutCenteredAtItsAspectAndStartsItOnlyWithACamera() {
		Context context = RuntimeEnvironment.getApplication();
		SurfaceView surface = new SurfaceView(context);
		CameraPreview preview = new CameraPreview(context, surface);
		// The surface size is given before the camera is set, and layout then has both.
		preview.surfaceChanged(surface.getHolder(), 0, 480, 1000);
		preview.setCamera(0, camera);
		preview.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		preview.layout(0, 0, 480, 1000);
		Camera.Size size = preview.getPreviewSize();
		// With a 640x480 preview, for example, the surface would be 480 * 640 / 480 = 640 tall,
		// and its top would be (1000 - 640) / 2 = 180.
		assertEquals(480 * size.width / size.height, surface.getHeight());
		assertEquals((1000 - surface.getHeight()) / 2, surface.getTop());
		// Clearing the camera with -1 and null, then changing the surface again, must not throw.
		preview.setCamera(-1, null);
		preview.surfaceChanged(surface.getHolder(), 0, 480, 1000);
	}

	/**
	 * Gives the camera a facing and a mount angle, lets setCameraDisplayOrientation combine them
	 * with the display's rotation, and reads back the angle set on the shadow camera.
	 */
	private int displayOrientation(int facing, int mounted) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = mounted;
		Context context = RuntimeEnvironment.getApplication();
		CameraPreview.setCameraDisplayOrientation(context, info, camera);
		return shadowOf(camera).getDisplayOrientation();
	}

	@Test
	public void turnsTheDisplayByTheMountAndMirrorsTheFrontCamera() {
		// With no display rotation, the back camera takes its mount angle of 270, while the front
		// camera mirrors it: (360 - 270) % 360 = 90.
		assertEquals(270, displayOrientation(Camera.CameraInfo.CAMERA_FACING_BACK, 270));
		assertEquals(90, displayOrientation(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
		// With the display turned 90 degrees, the back camera gives (90 - 90 + 360) % 360 = 0 and
		// the front camera gives (90 + 90) % 360 = 180, mirrored to (360 - 180) % 360 = 180.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		assertEquals(0, displayOrientation(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
		assertEquals(180, displayOrientation(Camera.CameraInfo.CAMERA_FACING_FRONT, 90));
	}

	@Test
	public void aModeIsSupportedOnlyWhenListed() {
		assertTrue(CameraHelper.isSupported("macro", List.of("auto", "macro")));
		assertFalse(CameraHelper.isSupported("torch", List.of("auto", "macro")));
		assertFalse(CameraHelper.isSupported("auto", null));
	}
}
