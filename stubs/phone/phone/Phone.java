package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for what the phone's display does for the activities under Robolectric, which never
 * creates surfaces, and a bounded wait for the work the activities hand to other threads.
 */
public final class Phone {
	private Phone() {
	}

	/**
	 * Creates the surface of each SurfaceView in the activity's window, as the display does:
	 * surfaceCreated, then surfaceChanged with the view's size, on each of its holder's callbacks.
	 */
	public static void createSurfaces(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		createSurfaces(activity.getWindow().getDecorView());
	}

	private static void createSurfaces(View view) {
		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); ++i)
				createSurfaces(group.getChildAt(i));
		}
	}

	/**
	 * Runs the main looper, as the phone's UI thread does, until the condition holds; fails after
	 * ten seconds.
	 */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting until " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
