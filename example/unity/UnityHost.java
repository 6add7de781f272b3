package unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.SytaLio.earcaptureandroid.OwnCameraUnityNativeActivity;

import com.SytaLio.camera.OwnCamera;
import com.SytaLio.camera.R;
import com.SytaLio.util.Init;

import movieservice.MovieService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import phone.Phone;
import phone.PhoneMediaPlayer;

/**
 * The start: does Unity's part, and no more. It starts the movie service stand-in on loopback
 * over a folder and starts OwnCameraUnityNativeActivity. The Init part calls its init as Unity's
 * script does, points the started screen at the service, lets the first movie play to its end and
 * hands the result back to the host. The camera part calls launchOwnCamera the same way and plays
 * the user's part with a few scripted touches: skip movie 1, then for each later movie loop it and
 * record a take; on the first of them stop the take by hand, review it, swap the videos, reopen
 * the dialog with a long press, retake, and let the timer stop the new take; keep each take with
 * Next, and Done on the last. It prints the app's log and the service's.
 * <pre>
 * mvn -B test -Dtest=UnityHost [-Dmovies=FOLDER] [-DuserId=ID] [-Dpart=init|camera|both]
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	@Test
	public void run() throws IOException {
		ShadowLog.stream = System.out;
		File movies = new File(System.getProperty("movies", "stubs/service/sample"));
		String userId = System.getProperty("userId", "1001");
		String part = System.getProperty("part", "both");
		try (MovieService service = new MovieService(movies, new File("target/uploads"), 0)) {
			OwnCameraUnityNativeActivity host =
					Robolectric.buildActivity(OwnCameraUnityNativeActivity.class).setup().get();
			if (!part.equals("camera")) {
				OwnCameraUnityNativeActivity.init(host, userId);
				Init init = start(host, service, Init.class);
				playToTheEnd(init);
				handBack(host, init);
			}
			if (!part.equals("init")) {
				OwnCameraUnityNativeActivity.launchOwnCamera(host, userId);
				OwnCamera camera = start(host, service, OwnCamera.class);
				recordEveryMovie(camera, service);
				handBack(host, camera);
			}
		}
	}

	/** The user's part on the OwnCamera screen, as the class comment tells it. */
	public static void recordEveryMovie(OwnCamera camera, MovieService service) {
		waitForTheDownload(camera);
		tap(camera.findViewById(R.id.surfaceview));
		int uploads = 0;
		for (boolean first = true; !camera.isFinishing(); first = false) {
			tap(camera.findViewById(R.id.surfaceview));
			record(camera);
			if (first) {
				record(camera);
				dialogButton(AlertDialog.BUTTON_NEUTRAL);
				tap(loopView(camera));
				longPress(camera.findViewById(R.id.surfaceview));
				dialogButton(AlertDialog.BUTTON_NEGATIVE);
				record(camera);
				stopByTimer();
			} else {
				record(camera);
			}
			dialogButton(AlertDialog.BUTTON_POSITIVE);
			int stored = ++uploads;
			Phone.waitUntil("the take is stored", () -> countUploads(service) == stored);
		}
	}

	/** Movie lists the service has sent. */
	public static long countMovieLists(MovieService service) {
		return service.log().stream().filter(line -> line.startsWith("movie info")).count();
	}

	/** What the host's onActivityResult has logged. */
	public static List<String> hostLog() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OwnCameraUnityNativeActivity"))
			messages.add(item.msg);
		return messages;
	}

	/** Uploads the service has stored. */
	public static int countUploads(MovieService service) {
		return answers(service, "200: stored").size();
	}

	/** The service's log lines for the requests it answered so. */
	public static List<String> answers(MovieService service, String status) {
		List<String> lines = new ArrayList<>();
		for (String line : service.log())
			if (line.contains("-> " + status))
				lines.add(line);
		return lines;
	}

	/**
	 * Starts the screen that the host asked for, pointed at the service by the intent's extras,
	 * and creates its surfaces; the screen then downloads the movies.
	 */
	public static <T extends Activity> T start(Activity host, MovieService service, Class<T> screen)
			throws IOException {
		T activity = open(host, service, screen);
		Phone.createSurfaces(activity);
		return activity;
	}

	/** Starts the screen as start does, before its surfaces exist. */
	public static <T extends Activity> T open(Activity host, MovieService service, Class<T> screen)
			throws IOException {
		IntentForResult started = shadowOf(host).peekNextStartedActivityForResult();
		Intent intent = new Intent(started.intent)
				.putExtra(Init.GET_MOVIE_INFO_STR, service.url("get_movie_info.php").toString())
				.putExtra(Init.NET_GET_STR, service.url("net_get.php").toString())
				.putExtra(Init.NET_PUT_STR, service.url("net_put.php").toString());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits for the download to end, then lets the movie that plays run to its end. */
	public static void playToTheEnd(Activity screen) {
		waitForTheDownload(screen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PhoneMediaPlayer.PLAY_MILLIS));
	}

	public static void waitForTheDownload(Activity screen) {
		Phone.waitUntil("the download ends", () -> {
			Dialog progress = ShadowDialog.getLatestDialog();
			return screen.isFinishing() || (progress != null && !progress.isShowing());
		});
	}

	/** A touch on the view: down, then up. */
	public static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void longPress(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
	}

	/** The small square that loops the movie: the SurfaceView that OwnCamera puts in a FrameLayout. */
	public static SurfaceView loopView(Activity camera) {
		return findLoopView(camera.getWindow().getDecorView());
	}

	private static SurfaceView findLoopView(View view) {
		if (view instanceof SurfaceView && view.getId() == View.NO_ID && view.getParent() instanceof FrameLayout)
			return (SurfaceView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
				SurfaceView found = findLoopView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** Presses the record button: it starts a take, or stops the one being recorded. */
	public static void record(Activity camera) {
		camera.findViewById(R.id.record).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Advances the clock, as time passes, until the timer has stopped the take. */
	public static void stopByTimer() {
		Phone.waitUntil("the timer stops the take", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return isShowing(ShadowAlertDialog.getLatestAlertDialog());
		});
	}

	/** Presses a button of the Upload dialog. */
	public static void dialogButton(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (!isShowing(dialog))
			throw new AssertionError("no Upload dialog");
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean isShowing(Dialog dialog) {
		return dialog != null && dialog.isShowing();
	}

	/** Hands what the finished screen returns to the host's onActivityResult. */
	public static void handBack(Activity host, Activity screen) {
		Phone.waitUntil("the screen ends", screen::isFinishing);
		IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		shadowOf(host).receiveResult(started.intent, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}
}
