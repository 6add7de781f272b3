/*
 * Adds nothing, so it behaves exactly as UnityPlayerNativeActivity under another class name.
 */
package app.SytaLio.earcaptureandroid;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {	
	
}
