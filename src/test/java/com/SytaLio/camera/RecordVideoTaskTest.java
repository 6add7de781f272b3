/*
 * Runs RecordVideoTask on Robolectric's shadow camera. A take's file holds one line describing the
 * recorder's settings, which the tests read back to check the size and orientation hint. A task
 * that fails to start or is cancelled must end without a take.
 */
package com.SytaLio.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecordVideoTaskTest {
	private static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
	private static final int FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

	/** Records a take with a camera facing and mounted so, the device held at the orientation. */
	private static String take(int facing, int mounted, int orientation) throws IOException {
		// The camera info is registered as camera 0 before it is opened, so the task sees that
		// facing and mount. The device orientation goes to execute, and stop returns the file
		// whose text is read.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = mounted;
		ShadowCamera.addCameraInfo(0, info);
		Camera camera = Camera.open(0);
		Context context = RuntimeEnvironment.getApplication();
		CameraPreview preview = new CameraPreview(context, new SurfaceView(context));
		preview.setCamera(0, camera);
		RecordVideoTask task = new RecordVideoTask(preview, null);
		task.execute(orientation);
		assertTrue(task.isRecording());
		String take = Files.readString(task.stop().toPath());
		camera.release();
		return take;
	}

	/**
	 * A size the camera cannot record makes the recorder's start fail. The tasks run on this
	 * thread, so what escapes them fails the test.
	 */
	@Test
	public void aTakeThatFailsToStartOrIsCancelledEndsWithoutACrashOrATake() {
		// Running tasks on the calling thread means execute finishes the background work before it
		// returns, so isRecording can be asserted at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context context = RuntimeEnvironment.getApplication();
		CameraPreview preview = new CameraPreview(context, new SurfaceView(context));
		preview.setCamera(0, Camera.open(0));
		RecordVideoTask task = new RecordVideoTask(preview, new int[] {123, 45});
		task.execute(-1);
		assertFalse(task.isRecording());
		RecordVideoTask cancelled = new RecordVideoTask(preview, null);
		// It is cancelled before execute, and idling the main looper then delivers what the cancel
		// posts.
		cancelled.cancel(true);
		cancelled.execute(-1);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(task.stop());
		assertNull(cancelled.stop());
	}

	@Test
	public void hintsTheRotationFromTheCameraMountAndTheDevice() throws IOException {
		// With no size given, the take is 1280x720. A back camera mounted at 90 gives (90 + 270) %
		// 360 = 0 and (90 + 90) % 360 = 180. An unknown orientation of -1 gives 0, not the mount
		// angle. A front camera subtracts instead: (270 - 90) = 180, (90 - 270 + 360) = 180 and
		// 270 - 0 = 270.
		assertEquals("take 1280x720, encoder 2, bit rate 12000000, orientation hint 0\n", take(BACK, 90, 270));
		assertTrue(take(BACK, 90, 90).endsWith("orientation hint 180\n"));
		assertTrue(take(BACK, 90, -1).endsWith("orientation hint 0\n"));
		assertTrue(take(FRONT, 270, 90).endsWith("orientation hint 180\n"));
		assertTrue(take(FRONT, 90, 270).endsWith("orientation hint 180\n"));
		assertTrue(take(FRONT, 270, 0).endsWith("orientation hint 270\n"));
	}
}
