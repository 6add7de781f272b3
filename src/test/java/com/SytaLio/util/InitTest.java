/*
 * Runs the Init screen as Unity opens it, against a MovieService over a movie folder built for
 * each test. It checks the copies Init downloads to PlayMovie, the backups in BackupMovie under
 * the public Downloads SytaLio folder, what Init saves in its preferences and what the host logs
 * when Init ends.
 */
package com.SytaLio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;

import app.SytaLio.earcaptureandroid.OwnCameraUnityNativeActivity;

import movieservice.MovieService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import phone.Phone;
import unity.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private OwnCameraUnityNativeActivity host;
	private File download;

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(OwnCameraUnityNativeActivity.class).setup().get();
		ShadowLog.clear();
		download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SytaLio");
	}

	/** A movie folder for the service: its list, and a file for each name in it. */
	private File movies(String... entries) throws IOException {
		// The list starts with the preview and video size lines, then one line per argument. Each
		// entry's name is the text before its first comma, and a file of that name is written
		// holding its name 20 times, so every movie has different bytes. mkdirs lets a name with a
		// folder part be written.
		File dir = tmp.newFolder();
		List<String> list = new ArrayList<>(List.of("Preview-Size: 640x480", "Video-Size: 320x240"));
		for (String entry : entries) {
			list.add(entry);
			String name = entry.split(",")[0];
			File movie = new File(dir, name);
			movie.getParentFile().mkdirs();
			Files.write(movie.toPath(), ("movie " + name).repeat(20).getBytes(StandardCharsets.UTF_8));
		}
		Files.write(new File(dir, MovieService.LIST).toPath(), list);
		return dir;
	}

	private File sample() throws IOException {
		return movies("A.mp4, 640, 480, 4.5, 0, 0, 100, 3", "B.mp4, 272, 480, 5.2, 10, 10, 100, 3",
				"C.mp4, 272, 480, 6.3, 100, 100, 100, 4");
	}

	private Init start(MovieService service) throws IOException {
		OwnCameraUnityNativeActivity.init(host, "42");
		return UnityHost.start(host, service, Init.class);
	}

	/** Runs Init as the start does: its movie plays to the end and the host gets the result. */
	private Init runToTheEnd(MovieService service) throws IOException {
		Init init = start(service);
		UnityHost.playToTheEnd(init);
		UnityHost.handBack(host, init);
		return init;
	}

	@Test
	public void downloadsTheMoviesBacksUpTheUpdatedOnesAndReturnsOk() throws IOException {
		File movies = sample();
		try (MovieService service = new MovieService(movies, tmp.newFolder(), 0)) {
			Init init = runToTheEnd(service);
			for (String name : new String[] {"A.mp4", "B.mp4", "C.mp4"}) {
				byte[] sent = Files.readAllBytes(new File(movies, name).toPath());
				// Every sent movie arrives byte for byte in both PlayMovie and BackupMovie.
				assertArrayEquals(sent, Files.readAllBytes(new File(download, "PlayMovie/" + name).toPath()));
				assertArrayEquals(sent, Files.readAllBytes(new File(download, "BackupMovie/" + name).toPath()));
			}
			String saved = init.getPreferences(Context.MODE_PRIVATE).getString("MOVIE_INFO_STR", null);
			// The whole list is saved under MOVIE_INFO_STR and parses back to three entries. The
			// video size line is also saved on its own under VIDEO_SIZE_STR.
			assertEquals(3, MovieInfo.parseStr(saved).length);
			assertEquals("320x240", init.getPreferences(Context.MODE_PRIVATE).getString("VIDEO_SIZE_STR", null));
			// The host logs Init's result, then the four strings of its "Video" extra wrapped in
			// bars.
			assertEquals(List.of("Init: RESULT_OK", "|1|", "|2|", "|3|", "|4|"), UnityHost.hostLog());
		}
	}

	@Test
	public void aSecondRunGetsAndBacksUpOnlyWhatChanged() throws IOException {
		File movies = sample();
		try (MovieService service = new MovieService(movies, tmp.newFolder(), 0)) {
			runToTheEnd(service);
			// The backups are emptied and only B is changed, so the backup folder afterwards shows
			// what the second run fetched and backed up.
			for (File copy : new File(download, "BackupMovie").listFiles())
				assertTrue(copy.delete());
			Files.write(new File(movies, "B.mp4").toPath(), "changed".getBytes(StandardCharsets.UTF_8));

			runToTheEnd(service);
			// The two 304 answers are for A and C, which did not change, and B, which changed,
			// becomes the only backup.
			assertEquals(2, UnityHost.answers(service, "304").size());
			assertEquals(4, UnityHost.answers(service, "205").size());
			assertArrayEquals(new String[] {"B.mp4"}, new File(download, "BackupMovie").list());
		}
	}

	@Test
	public void aTouchOnTheMovieEndsInitAsItsEndDoes() throws IOException {
		try (MovieService service = new MovieService(sample(), tmp.newFolder(), 0)) {
			Init init = start(service);
			UnityHost.waitForTheDownload(init);
			// After the download the movie plays and Init stays open, and a single ACTION_DOWN
			// ends it at once with the same result as a movie played to its end.
			assertFalse(init.isFinishing());
			long now = SystemClock.uptimeMillis();
			init.findViewById(com.SytaLio.camera.R.id.surfaceview).dispatchTouchEvent(
					MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
			assertTrue(init.isFinishing());
			UnityHost.handBack(host, init);
			assertEquals(List.of("Init: RESULT_OK", "|1|", "|2|", "|3|", "|4|"), UnityHost.hostLog());
		}
	}

	/** The surface comes again when the user returns while the movies download. */
	@Test
	public void downloadsOnceWhenTheSurfaceComesAgain() throws IOException {
		try (MovieService service = new MovieService(sample(), tmp.newFolder(), 0)) {
			Init init = start(service);
			// A second surfaceCreated during the download must not start another: there is one
			// movie list request, and every dialog ends closed.
			init.surfaceCreated(((SurfaceView) init.findViewById(com.SytaLio.camera.R.id.surfaceview)).getHolder());
			UnityHost.playToTheEnd(init);
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				assertFalse(dialog.isShowing());
			assertEquals(1, UnityHost.countMovieLists(service));
			assertTrue(init.isFinishing());
		}
	}

	@Test
	public void withoutAValidListItUsesTheSavedOneOrEndsAtOnce() throws IOException {
		// The lone entry has a width of 0, so Init ends with RESULT_OK and downloads nothing.
		try (MovieService service = new MovieService(movies("A.mp4, 0, 480, 4.5, 0, 0, 100, 3"), tmp.newFolder(), 0)) {
			Init init = start(service);
			Phone.waitUntil("the download ends", init::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(init).getResultCode());
			assertEquals(0, new File(download, "PlayMovie").list().length);
		}
		MovieService down;
		// This run saves a valid list in the preferences before its service closes. Init started
		// against the closed service then uses the saved list, plays its first movie, and ends
		// only after that movie has played.
		try (MovieService service = new MovieService(sample(), tmp.newFolder(), 0)) {
			UnityHost.playToTheEnd(start(service));
			down = service;
		}
		Init init = start(down);
		UnityHost.waitForTheDownload(init);
		assertFalse("the saved list's first movie plays", init.isFinishing());
		UnityHost.playToTheEnd(init);
		assertTrue(init.isFinishing());
	}

	@Test
	public void neverFetchesPlaysOrBacksUpANameOutsideTheMovieFolder() throws IOException {
		File movies = movies("../escape.mp4, 640, 480, 4.5, 0, 0, 100, 3", "B.mp4, 272, 480, 5.2, 10, 10, 100, 3",
				"../other.mp4, 272, 480, 5.2, 10, 10, 100, 3");
		// A file already sitting outside PlayMovie under the escaping name must keep its content.
		// No 404 answers means neither escaping name was ever requested, and only B is fetched and
		// backed up.
		File outside = new File(download, "escape.mp4");
		outside.getParentFile().mkdirs();
		Files.write(outside.toPath(), "held".getBytes(StandardCharsets.UTF_8));
		try (MovieService service = new MovieService(movies, tmp.newFolder(), 0)) {
			Init init = start(service);
			UnityHost.playToTheEnd(init);
			assertFalse("nothing played", init.isFinishing());
			assertEquals(List.of(), UnityHost.answers(service, "404"));
			assertTrue(new File(download, "PlayMovie/B.mp4").isFile());
			assertEquals("held", Files.readString(outside.toPath()));
			assertArrayEquals(new String[] {"B.mp4"}, new File(download, "BackupMovie").list());
		}
	}
}
