/*
 * Starts the Init or OwnCamera activity for a result, passing a "user_id" extra and a request code
 * in each Intent, then logs what comes back. Results go to the Activity passed to the static
 * helpers, so this class's onActivityResult sees them only when that Activity is this one.
 */
package app.SytaLio.earcaptureandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.SytaLio.camera.OwnCamera;
import com.SytaLio.util.Init;

public class OwnCameraUnityNativeActivity extends UnityPlayerNativeActivity {
	private static final String TAG = "OwnCameraUnityNativeActivity";
	public static final int ACTION_INIT = 1;
	/**
	 * Request codes must differ so onActivityResult can tell the two launches apart; this one is
	 * 2.
	 */
	public static final int ACTION_RECORD_VIDEO = ACTION_INIT + 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
	}
	
	public static void init(Activity activity, String userId) {
		Intent intent = new Intent(activity, Init.class);
		intent.putExtra("user_id", userId);
		activity.startActivityForResult(intent, ACTION_INIT);
	}
	
	public static void launchOwnCamera(Activity activity, String userId) {
		Intent intent = new Intent(activity, OwnCamera.class);
		intent.putExtra("user_id", userId);
		activity.startActivityForResult(intent, ACTION_RECORD_VIDEO);
	}
	
	/**
	 * Same as the two-argument overload, with the user id fixed to "0".
	 */
	public static void launchOwnCamera(Activity activity) {
		Intent intent = new Intent(activity, OwnCamera.class);
		intent.putExtra("user_id", "0");
		activity.startActivityForResult(intent, ACTION_RECORD_VIDEO);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTION_INIT:
				if (resultCode == Activity.RESULT_OK) {
					Log.d(TAG, "Init: RESULT_OK");
					String[] arr = data.getStringArrayExtra("Video");
					if (arr != null) {
						for (String v : arr) {
							// The bars around each value make leading or trailing spaces visible
							// in the log.
							Log.d(TAG, "|" + v + "|");
						}
					}
				} else if (resultCode == Activity.RESULT_CANCELED) {
					Log.d(TAG, "Init: RESULT_CANCELED");
				}
				break;
			case ACTION_RECORD_VIDEO:
				if (resultCode == Activity.RESULT_OK) {
					Log.d(TAG, "OwnCamera: RESULT_OK");
					String[] arr = data.getStringArrayExtra("Video");
					if (arr != null) {
						for (String v : arr) {
							Log.d(TAG, "|" + v + "|");
						}
					}
				} else if (resultCode == Activity.RESULT_CANCELED) {
					Log.d(TAG, "OwnCamera: RESULT_CANCELED");
				}
				break;
			// Any other request code is ignored.
			default:
				break;
		}
	}
}
