/*
 * Checks the host screen as Unity's script calls it. init and launchOwnCamera each start a screen
 * for a result, under its own request code and with the user id as an extra. onActivityResult logs
 * the returned screen's result code and then each string of its "Video" extra wrapped in bars.
 * Each test builds a fresh host and clears the log, so hostLog reads only that test's lines.
 */
package app.SytaLio.earcaptureandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.SytaLio.camera.OwnCamera;
import com.SytaLio.util.Init;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import unity.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class OwnCameraUnityNativeActivityTest {
	private OwnCameraUnityNativeActivity host;

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(OwnCameraUnityNativeActivity.class).setup().get();
		ShadowLog.clear();
	}

	/**
	 * Takes the next started intent off the host's queue, so each call checks one start in the
	 * order they were made. It asserts the intent's target class, request code and "user_id"
	 * extra.
	 */
	private IntentForResult started(Class<?> screen, int requestCode, String userId) {
		IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		assertEquals(userId, started.intent.getStringExtra("user_id"));
		return started;
	}

	@Test
	public void startsEachScreenForResultWithItsUserId() {
		OwnCameraUnityNativeActivity.init(host, "42");
		started(Init.class, 1, "42");
		OwnCameraUnityNativeActivity.launchOwnCamera(host, "7");
		started(OwnCamera.class, 2, "7");
		// Without a user id the extra is "0".
		OwnCameraUnityNativeActivity.launchOwnCamera(host);
		started(OwnCamera.class, 2, "0");
	}

	@Test
	public void logsWhatEachScreenReturns() {
		OwnCameraUnityNativeActivity.init(host, "42");
		Intent init = started(Init.class, 1, "42").intent;
		// The bars in the expected log keep the leading space of " 2" visible.
		Intent data = new Intent().putExtra("Video", new String[] {"1", " 2"});
		shadowOf(host).receiveResult(init, Activity.RESULT_OK, data);
		assertEquals(List.of("Init: RESULT_OK", "|1|", "| 2|"), UnityHost.hostLog());

		ShadowLog.clear();
		OwnCameraUnityNativeActivity.launchOwnCamera(host);
		Intent camera = started(OwnCamera.class, 2, "0").intent;
		shadowOf(host).receiveResult(camera, Activity.RESULT_OK, new Intent());
		shadowOf(host).receiveResult(camera, Activity.RESULT_CANCELED, null);
		// The answer to the earlier Init intent still logs as Init, so the log follows the intent
		// being answered, not the last screen started.
		shadowOf(host).receiveResult(init, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("OwnCamera: RESULT_OK", "OwnCamera: RESULT_CANCELED",
				"Init: RESULT_CANCELED"), UnityHost.hostLog());
	}
}
