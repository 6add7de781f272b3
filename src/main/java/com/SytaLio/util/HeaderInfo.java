package com.SytaLio.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * {@code HeaderInfo} contains the header information that will be sent
 * along with each request to the web server.
 */
public class HeaderInfo {
	private static final String TAG = "HeaderInfo";
	
	/** Headers. */
	private static Map<String, String> headers = null;
	
	/**
	 * Get headers.
	 * The header information contains:
	 * <ul>
	 * <li>the device;</li>
	 * <li>the build model;</li>
	 * <li>the language;</li>
	 * <li>the package name;</li>
	 * <li>the version Code;</li>
	 * <li>the version Name.</li>
	 * </ul>
	 * 
	 * @param context	the context.
	 * @return			headers.
	 */
	public static Map<String, String> getHeaders(final Context context) {
		Map<String, String> retVal = null;
		
		// The map is built once and then shared by all callers. Later calls ignore their context,
		// and a later locale change is not reflected.
		if (null != HeaderInfo.headers)
			retVal = HeaderInfo.headers;
		else {
			HeaderInfo.headers = new HashMap<String, String>();
			
			HeaderInfo.headers.put("Device", "Android");
			HeaderInfo.headers.put("Build-Model", Build.MODEL);
			
			Locale locale = Locale.getDefault();
			// Gives the language name in English without accents, e.g. "English", "Japanese" or
			// "Norwegian Bokmal", since a header value must be plain ASCII.
			HeaderInfo.headers.put("Language", Normalizer.normalize(
					locale.getDisplayLanguage(Locale.ENGLISH), Normalizer.Form.NFD).replaceAll("\\p{M}", ""));
			
			String packageName = context.getPackageName();
			HeaderInfo.headers.put("Package-Name", packageName);
			
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
				HeaderInfo.headers.put("Version-Code", String.valueOf(packageInfo.versionCode));
				HeaderInfo.headers.put("Version-Name", packageInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				Log.d(TAG, e.getMessage());
			}
			
			retVal = HeaderInfo.headers;
		}
		
		return retVal;
	}
}
