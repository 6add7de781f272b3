package unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import app.SytaLio.earcaptureandroid.OwnCameraUnityNativeActivity;

import com.SytaLio.util.Init;

import movieservice.MovieService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;

import phone.Phone;
import phone.PhoneMediaPlayer;

/**
 * The start: does Unity's part, and no more. It starts the movie service stand-in on loopback
 * over a folder, starts OwnCameraUnityNativeActivity, calls its init as Unity's script does, points
 * the started screen at the service, lets the first movie play to its end and hands the result
 * back to the host. It prints the app's log and the service's.
 * <pre>
 * mvn -B test -Dtest=UnityHost [-Dmovies=FOLDER] [-DuserId=ID]
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	@Test
	public void run() throws IOException {
		ShadowLog.stream = System.out;
		File movies = new File(System.getProperty("movies", "stubs/service/sample"));
		String userId = System.getProperty("userId", "1001");
		try (MovieService service = new MovieService(movies, new File("target/uploads"), 0)) {
			OwnCameraUnityNativeActivity host =
					Robolectric.buildActivity(OwnCameraUnityNativeActivity.class).setup().get();
			OwnCameraUnityNativeActivity.init(host, userId);
			Init init = start(host, service, Init.class);
			playToTheEnd(init);
			handBack(host, init);
		}
	}

	/**
	 * Starts the screen that the host asked for, pointed at the service by the intent's extras,
	 * and creates its surfaces; the screen then downloads the movies.
	 */
	public static <T extends Activity> T start(Activity host, MovieService service, Class<T> screen)
			throws IOException {
		IntentForResult started = shadowOf(host).peekNextStartedActivityForResult();
		Intent intent = new Intent(started.intent)
				.putExtra(Init.GET_MOVIE_INFO_STR, service.url("get_movie_info.php").toString())
				.putExtra(Init.NET_GET_STR, service.url("net_get.php").toString())
				.putExtra(Init.NET_PUT_STR, service.url("net_put.php").toString());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		Phone.createSurfaces(activity);
		return activity;
	}

	/** Waits for the download to end, then lets the movie that plays run to its end. */
	public static void playToTheEnd(Activity screen) {
		Phone.waitUntil("the download ends", () -> {
			Dialog progress = ShadowDialog.getLatestDialog();
			return screen.isFinishing() || (progress != null && !progress.isShowing());
		});
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(PhoneMediaPlayer.PLAY_MILLIS));
	}

	/** Hands what the finished screen returns to the host's onActivityResult. */
	public static void handBack(Activity host, Activity screen) {
		Phone.waitUntil("the screen ends", screen::isFinishing);
		IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		shadowOf(host).receiveResult(started.intent, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}
}
