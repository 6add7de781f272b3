/*
 * Drives the OwnCamera screen as Unity opens it, against a MovieService over the sample folder and
 * with the UnityHost helpers for taps, record presses and dialog buttons. Uploads go to a fresh
 * temporary folder in each test. Takes are written under the public Downloads folder's SytaLio
 * directory, and the tests list that directory to see when a take exists or is deleted. Reflection
 * reads which file each video player holds. Each test builds a fresh host and clears the log.
 */
package com.SytaLio.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import app.SytaLio.earcaptureandroid.OwnCameraUnityNativeActivity;

import com.SytaLio.util.PlayVideoManager;

import movieservice.MovieService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import phone.Phone;
import unity.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class OwnCameraTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private OwnCameraUnityNativeActivity host;
	private File uploads;
	private File takes;

	@Before
	public void setUp() throws IOException {
		host = Robolectric.buildActivity(OwnCameraUnityNativeActivity.class).setup().get();
		ShadowLog.clear();
		// A fresh folder per test means the upload counts and names start from nothing.
		uploads = tmp.newFolder();
		takes = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SytaLio");
	}

	private MovieService service() throws IOException {
		return new MovieService(new File("stubs/service/sample"), uploads, 0);
	}

	/** Opens the screen as Unity does, lets it download, skips movie 1 and loops movie 2. */
	private OwnCamera loopMovie2(MovieService service, String userId) throws IOException {
		// A null userId launches without an id, which sends "0", so the uploads are named 0_N.
		if (userId == null)
			OwnCameraUnityNativeActivity.launchOwnCamera(host);
		else
			OwnCameraUnityNativeActivity.launchOwnCamera(host, userId);
		OwnCamera camera = UnityHost.start(host, service, OwnCamera.class);
		UnityHost.waitForTheDownload(camera);
		// Both taps go to the same large surface, so the second one finds movie 2 showing.
		UnityHost.tap(camera.findViewById(R.id.surfaceview));
		UnityHost.tap(camera.findViewById(R.id.surfaceview));
		return camera;
	}

	private String[] list(File dir) {
		// dir.list() gives null for a missing folder or a plain file, and that becomes an empty
		// array. Sorting makes the order fixed for assertArrayEquals.
		String[] names = dir.list();
		names = names == null ? new String[0] : names;
		Arrays.sort(names);
		return names;
	}

	/**
	 * Reads the named PlayVideoManager field and its mMediaPlayer by reflection, and returns the
	 * file that the shadow player's source URI points to.
	 */
	private static File playing(OwnCamera camera, String manager) {
		PlayVideoManager videoManager = ReflectionHelpers.getField(camera, manager);
		MediaPlayer player = ReflectionHelpers.getField(videoManager, "mMediaPlayer");
		return new File(shadowOf(player).getSourceUri().getPath());
	}

	/**
	 * The drawable the record button was built from tells the states apart: cam_start while a take
	 * records, normal otherwise.
	 */
	private int recordButtonImage(OwnCamera camera) {
		return shadowOf(((ImageButton) camera.findViewById(R.id.record)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void uploadsTheTakeOfEachMovieDeletesItAndReturnsOk() throws IOException {
		try (MovieService service = service()) {
			OwnCameraUnityNativeActivity.launchOwnCamera(host, "42");
			OwnCamera camera = UnityHost.start(host, service, OwnCamera.class);
			UnityHost.recordEveryMovie(camera, service);
			UnityHost.handBack(host, camera);
			// Movie 1 is skipped, so only movies 2 and 3 are stored, each named by user id and
			// movie number. Each take reports 640x480, not the 1280x720 that RecordVideoTask uses
			// when it is given no size.
			assertArrayEquals(new String[] {"42_2.mp4", "42_3.mp4"}, list(uploads));
			for (File upload : uploads.listFiles())
				assertTrue(Files.readString(upload.toPath()).startsWith("take 640x480, encoder 2"));
			// The takes are deleted after the upload, possibly later, so the test waits rather
			// than checks at once.
			Phone.waitUntil("the takes are deleted", () -> list(takes).length == 0);
			assertEquals("OwnCamera: RESULT_OK", UnityHost.hostLog().get(0));
		}
	}

	@Test
	public void theTimerStopsATakeAndARetakeDeletesItAndLoopsTheSameMovie() throws IOException {
		try (MovieService service = service()) {
			OwnCamera camera = loopMovie2(service, null);
			UnityHost.record(camera);
			// The timer ends the take, which leaves one file and the button back at normal while
			// the Upload dialog shows.
			UnityHost.stopByTimer();
			assertEquals(1, list(takes).length);
			assertEquals(R.drawable.normal, recordButtonImage(camera));
			// The negative button is the retake. It deletes the take, shows the small loop view
			// again and hides the large surface.
			UnityHost.dialogButton(AlertDialog.BUTTON_NEGATIVE);
			assertEquals(0, list(takes).length);
			assertEquals(View.VISIBLE, UnityHost.loopView(camera).getVisibility());
			assertEquals(View.GONE, camera.findViewById(R.id.surfaceview).getVisibility());
			UnityHost.record(camera);
			UnityHost.record(camera);
			UnityHost.dialogButton(AlertDialog.BUTTON_POSITIVE);
			Phone.waitUntil("the take is stored", () -> UnityHost.countUploads(service) == 1);
			// The one upload carries the default user id 0 and movie number 2.
			assertArrayEquals(new String[] {"0_2.mp4"}, list(uploads));
		}
	}

	@Test
	public void reviewPlaysTheTakeLargeAndATapOnTheSmallScreenSwapsTheVideos() throws IOException {
		try (MovieService service = service()) {
			OwnCamera camera = loopMovie2(service, "42");
			UnityHost.record(camera);
			UnityHost.record(camera);
			// The only file is the take just recorded. Movie 2's downloaded copy sits in
			// MovieCam/PlayMovie next to the takes folder.
			File take = takes.listFiles()[0];
			File movie = new File(takes.getParentFile(), "MovieCam/PlayMovie/MOVIE02.mp4");
			// The neutral button is review: the take plays in the large player and the movie in
			// the loop player, and a tap on the loop view swaps them.
			UnityHost.dialogButton(AlertDialog.BUTTON_NEUTRAL);
			assertEquals(take, playing(camera, "mPlayVideoManager"));
			assertEquals(movie, playing(camera, "mLoopPlayVideoManager"));
			UnityHost.tap(UnityHost.loopView(camera));
			assertEquals(movie, playing(camera, "mPlayVideoManager"));
			assertEquals(take, playing(camera, "mLoopPlayVideoManager"));
			// A long press on the large surface shows the Upload dialog again.
			UnityHost.longPress(camera.findViewById(R.id.surfaceview));
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		}
	}

	@Test
	public void aTakeThatCannotStartLeavesTheButtonIdle() throws IOException {
		// A plain file where the takes folder belongs makes the first take fail to start, so the
		// button stays normal. Once that file is deleted, the next press starts a take and the one
		// after stops it.
		Files.write(takes.toPath(), new byte[] {1});
		try (MovieService service = service()) {
			OwnCamera camera = loopMovie2(service, "42");
			UnityHost.record(camera);
			assertEquals(R.drawable.normal, recordButtonImage(camera));
			assertTrue(takes.delete());
			UnityHost.record(camera);
			assertEquals(R.drawable.cam_start, recordButtonImage(camera));
			UnityHost.record(camera);
			assertEquals(R.drawable.normal, recordButtonImage(camera));
			assertEquals(1, list(takes).length);
		}
	}

	@Test
	public void aTakeLostBeforeTheTimerStopsItLeavesTheDialogAndARetake() throws IOException {
		try (MovieService service = service()) {
			OwnCamera camera = loopMovie2(service, "42");
			UnityHost.record(camera);
			// Deleting the takes folder mid-take loses the take, yet the timer still stops it,
			// shows the dialog and allows a retake.
			assertTrue(takes.delete());
			UnityHost.stopByTimer();
			assertEquals(R.drawable.normal, recordButtonImage(camera));
			UnityHost.dialogButton(AlertDialog.BUTTON_NEGATIVE);
			assertEquals(View.VISIBLE, UnityHost.loopView(camera).getVisibility());
		}
	}

	/** The loop surface may come first, and the surfaces come again when the user returns. */
	@Test
	public void downloadsOnceWhicheverSurfaceComesFirstAndWhenTheyComeAgain() throws IOException {
		try (MovieService service = service()) {
			OwnCameraUnityNativeActivity.launchOwnCamera(host);
			// open is used instead of start so the surfaces can be created by hand, in the order
			// the test picks.
			OwnCamera camera = UnityHost.open(host, service, OwnCamera.class);
			SurfaceHolder loop = UnityHost.loopView(camera).getHolder();
			SurfaceHolder play = ((SurfaceView) camera.findViewById(R.id.surfaceview)).getHolder();
			// The loop surface alone starts nothing, so no progress dialog appears yet. The play
			// surface then starts the download, and repeated surfaces must not start another, as
			// the single movie list request shows.
			camera.surfaceCreated(loop);
			assertNull(ShadowDialog.getLatestDialog());
			camera.surfaceCreated(play);
			camera.surfaceCreated(loop);
			camera.surfaceCreated(play);
			UnityHost.waitForTheDownload(camera);
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				assertFalse(dialog.isShowing());
			assertEquals(1, UnityHost.countMovieLists(service));
		}
	}

	@Test
	public void opensTheFrontCameraWhenNoneFacesBack() throws IOException {
		// The only camera, id 0, faces front, and it is the one opened.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		try (MovieService service = service()) {
			loopMovie2(service, "42");
			assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		}
	}

	@Test
	public void withoutTheServiceOrASavedListItEndsWithResultOk() throws IOException {
		// The service is closed before the screen starts, and a fresh test has no saved list, so
		// the screen ends and hands back RESULT_OK.
		MovieService down = service();
		down.close();
		OwnCameraUnityNativeActivity.launchOwnCamera(host, "42");
		OwnCamera camera = UnityHost.start(host, down, OwnCamera.class);
		UnityHost.handBack(host, camera);
		assertEquals("OwnCamera: RESULT_OK", UnityHost.hostLog().get(0));
	}
}
