package app.SytaLio.earcaptureandroid;

import android.app.Activity;

/**
 * Stand-in for the player activity that Unity generates for its Android build. Unity, the host
 * program, is not part of this project: here it is a plain Activity, so that the project's own
 * activities that extend it build and run.
 */
public class UnityPlayerNativeActivity extends Activity {
}
