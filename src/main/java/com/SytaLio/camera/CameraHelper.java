package com.SytaLio.camera;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.os.Build;
import android.util.Log;

import com.SytaLio.util.ApiHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Diagnostic helpers that only read camera and recorder capabilities and write them to the log
 * under TAG; no method here changes camera settings.
 */
public class CameraHelper {
	private static final String TAG = "CameraHelper";
	
	/**
	 * Maps ImageFormat constants to names for log output. It is filled once by the initializer of
	 * an anonymous HashMap subclass. Each entry is guarded by the API level its constant needs, so
	 * below API 8 the map stays empty.
	 */
	public static Map<Integer, String> IMAGE_FORMAT_STR = new HashMap<Integer, String>() {{
		if ( ApiHelper.API8_OR_ABOVE ) {
			put(ImageFormat.JPEG, "JPEG");
			put(ImageFormat.NV16, "NV16");
			put(ImageFormat.NV21, "NV21"); // the default
			// RAW10 and RAW_SENSOR are only put on API 21 and above.
			if (ApiHelper.API21_OR_ABOVE) {
				put(ImageFormat.RAW10, "RAW10");
				put(ImageFormat.RAW_SENSOR, "RAW_SENSOR");
			}
			put(ImageFormat.RGB_565, "RGB_565");
			put(ImageFormat.UNKNOWN, "UNKNOWN");
			if ( ApiHelper.API19_OR_ABOVE ) 
				put(ImageFormat.YUV_420_888, "YUV_420_888");
			put(ImageFormat.YUY2, "YUY2");
			if ( ApiHelper.API9_OR_ABOVE ) 
				put(ImageFormat.YV12, "YV12");
		}
	}};

	/**
	 * Logs shutter sound, facing and orientation. Any facing value other than CAMERA_FACING_FRONT
	 * is printed as CAMERA_FACING_BACK.
	 */
	public static void listCameraInfo(CameraInfo caminfo) {
		// Camera.CameraInfo exists from API 9, so older devices and a null argument produce no
		// output.
		if ( ( caminfo == null ) || !ApiHelper.API9_OR_ABOVE ) return;
		/**
		 * Information about a camera.
		 */

		if (ApiHelper.API17_OR_ABOVE) {
			/**
			 * Whether the shutter sound can be disabled.
			 */		
			Log.d(TAG,
					"Camera.CameraInfo: canDisableShutterSound? "
							+ caminfo.canDisableShutterSound);
		}

		/**
		 * The direction that the camera faces to. It should be CAMERA_FACING_BACK or CAMERA_FACING_FRONT. 
		 */
		Log.d(TAG, "Camera.CameraInfo: facing = "
				+ ((caminfo.facing == CameraInfo.CAMERA_FACING_FRONT) ? "CAMERA_FACING_FRONT"
						: "CAMERA_FACING_BACK"));

		/**
		 * The orientation of the camera image. 
		 */
		Log.d(TAG, "Camera.CameraInfo: orientation = " + caminfo.orientation);
	}

	/**
	 * A null camera is ignored without logging.
	 */
	public static void listCameraParameters(Camera camera) {
		if ( camera == null ) return;
		listCameraParameters(camera.getParameters());
	}
	/**
	 * Unlike the other overloads, params must be non-null. Each ';'-separated entry of the
	 * flattened string is logged on its own line.
	 */
	public static void listCameraParameters(Camera.Parameters params) {
		/**
		 * Flatten a Parameters object into a string representation
		 * and log each entry.
		 */
		Log.d(TAG, "Camera.Parameters.flatten():");
		String flat = params.flatten();
		String[] arr = flat.split(";");
		for ( String s : arr )
			Log.d(TAG,"    " + s);		
	}
	
	/**
	 * A null camera is ignored without logging.
	 */
	public static void listSupportedCameraParameters(Camera camera) {
		if ( camera == null ) return;
		listSupportedCameraParameters(camera.getParameters());
	}
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public static void listSupportedCameraParameters(Camera.Parameters params) {
		if ( params == null ) return;
		
		/**
		 * Gets the supported antibanding values.
		 */
		Log.d(TAG,"Camera.Parameters: supported antibanding values");
		// A null list is reported as "not supported". The same pattern repeats for each capability
		// below.
		List<String> arr = params.getSupportedAntibanding();
		if ( arr == null )
			Log.d(TAG,"    not supported");
		else
			for (String s : arr)
				Log.d(TAG,"    " + s);		
	
		/**
		 * Gets the supported color effects.
		 */
		Log.d(TAG,"Camera.Parameters: supported color effects");
		arr = params.getSupportedColorEffects();
		if ( arr == null )
			Log.d(TAG,"    not supported");
		else
			for (String s : arr)
				Log.d(TAG,"    " + s);

		/**
		 * Gets the supported flash modes.
		 */
		Log.d(TAG,"Camera.Parameters: supported flash modes");
		arr = params.getSupportedFlashModes();
		if ( arr == null )
			Log.d(TAG,"    not supported");
		else
			for (String s : arr)
				Log.d(TAG,"    " + s);

		/**
		 * Gets the supported focus modes.
		 */
		Log.d(TAG,"Camera.Parameters: supported focus modes");
		arr = params.getSupportedFocusModes();
		for ( String s : arr )
			Log.d(TAG,"    " + s);		

		/**
		 * Gets the supported jpeg thumbnail sizes.
		 */
		if (ApiHelper.API8_OR_ABOVE) {
			Log.d(TAG,
					"Camera.Parameters: supported jpeg thumbnail sizes");
			List<Camera.Size> sz = params.getSupportedJpegThumbnailSizes();
			for (Camera.Size s : sz)
				Log.d(TAG, "    " + s.width + "x" + s.height);
		}
		
		/**
		 * Gets the supported picture formats.
		 */
		Log.d(TAG,"Camera.Parameters: supported picture formats");
		// Format ints are looked up in IMAGE_FORMAT_STR, so a format with no entry, or any format
		// below API 8, logs as "null".
		List<Integer> formats = params.getSupportedPictureFormats();
		for ( int s : formats )
			Log.d(TAG,"    " + IMAGE_FORMAT_STR.get(s));
		
		/**
		 * Gets the supported picture sizes.
		 */
		Log.d(TAG,"Camera.Parameters: supported picture sizes");
		List<Camera.Size> sz = params.getSupportedPictureSizes();
		for ( Camera.Size s : sz )
			Log.d(TAG,"    " + s.width + "x" + s.height);

		/** 
		 * Gets the supported preview formats. 
		 */
		Log.d(TAG, "Camera.Parameters. supported preview formats");
		formats = params.getSupportedPreviewFormats();
		for (int s : formats)
			Log.d(TAG, "    " + IMAGE_FORMAT_STR.get(s));

		/**
		 * Supported preview fps ranges; each range holds the minimum and
		 * maximum frames per second scaled by 1000.
		 */		
		if (ApiHelper.API9_OR_ABOVE) {
			Log.d(TAG,
					"Camera.Parameters: supported preview fps ranges");
			List<int[]> fpsr = params.getSupportedPreviewFpsRange();
			// Values are scaled by 1000, so {15000, 30000} prints as [15.000, 30.000].
			// String.format uses the default locale, so some locales print a decimal comma.
			for (int[] s : fpsr)
				Log.d(TAG, String.format("    [%.3f, %.3f]", s[0] / 1000., s[1] / 1000.));
		}

		/**
		 * Gets the supported preview frame rates; null if not supported.
		 */
		Log.d(TAG, "Camera.Parameters: supported preview frame rates");
		List<Integer> pfr = params.getSupportedPreviewFrameRates();
		if ( pfr == null )
			Log.d(TAG,"    not supported");
		else
			for (int s : pfr)
				Log.d(TAG,"    " + s);
		/**
		 * Gets the supported preview sizes.
		 */
		Log.d(TAG,"Camera.Parameters: supported preview sizes");
		sz = params.getSupportedPreviewSizes();
		for ( Size s : sz )
			Log.d(TAG,"    " + s.width + "x" + s.height);
		
		/**
		 * Gets the supported scene modes.
		 */
		Log.d(TAG,"Camera.Parameters: supported scene modes");
		arr = params.getSupportedSceneModes();		
		if ( arr == null )
			Log.d(TAG,"    not supported");
		else
			for ( String s : arr )
				Log.d(TAG,"    " + s);
		
		// Video sizes are only queried on API 11 and above.
		if (ApiHelper.API11_OR_ABOVE) {
			// Gets the supported video frame sizes that can be used by MediaRecorder; may be null.
			Log.d(TAG,"Camera.Parameters: supported video frame sizes that can be used by MediaRecorder");
			sz = params.getSupportedVideoSizes();
			if ( sz == null )
				Log.d(TAG,"    not supported");
			else
				for ( Size s : sz )
					Log.d(TAG,"    " + s.width + "x" + s.height);
		}
		
		/**
		 * Gets the supported white balance; null if not supported.
		 */
		
		Log.d(TAG,"Camera.Parameters: supported white balance");
		arr = params.getSupportedWhiteBalance();
		if ( arr == null )
			Log.d(TAG,"    not supported");
		else
			for ( String s : arr )
				Log.d(TAG,"    " + s);
	}
	
	/**
	 * Logs every field of the profile as a raw int. The argument must be non-null. Codec and file
	 * format appear as numeric constants, not names.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static void listCamcorderProfile(CamcorderProfile profile) {
		/**
		 * the audio encoding bit rate measured in bits per second.
		 */
		Log.d(TAG, "CamcorderProfile.audioBitRate = " + profile.audioBitRate);

		/**
		 * Number of audio channels.
		 */
		Log.d(TAG, "CamcorderProfile.audioChannels = " + profile.audioChannels);

		/**
		 * The audio encoder being used.
		 */
		Log.d(TAG, "CamcorderProfile.audioCodec = " + profile.audioCodec);

		/**
		 * the audio encoding sample rate measured in samples per second.
		 */
		Log.d(TAG, "CamcorderProfile.audioSampleRate = "
				+ profile.audioSampleRate);

		/**
		 * Duration of the profile.
		 */
		Log.d(TAG, "CamcorderProfile.duration = " + profile.duration);

		/**
		 * The output file format used for the recording.
		 */
		Log.d(TAG, "CamcorderProfile.fileFormat = " + profile.fileFormat);

		/**
		 * Indicated quality value of the profile. 
		 * QUALITY_LOW          0
		 * QUALITY_HIGH         1
		 * QUALITY_QCIF         2
		 * QUALITY_CIF          3
		 * QUALITY_480P         4
		 * QUALITY_720P         5
		 * QUALITY_1080P        6
		 * QUALITY_QVGA         7
		 * QUALITY_2160P        8
		 * QUALITY_TIME_LAPSE_LOW       1000
		 * QUALITY_TIME_LAPSE_HIGH      1001
		 * QUALITY_TIME_LAPSE_QCIF      1002
		 * QUALITY_TIME_LAPSE_CIF       1003
		 * QUALITY_TIME_LAPSE_480P      1004
		 * QUALITY_TIME_LAPSE_720P      1005
		 * QUALITY_TIME_LAPSE_1080P     1006
		 * QUALITY_TIME_LAPSE_2160P     1008
		 * QUALITY_TIME_LAPSE_QVGA      1007
		 * QUALITY_HIGH_SPEED_LOW       2000
		 * QUALITY_HIGH_SPEED_HIGH      2001
		 * QUALITY_HIGH_SPEED_480P      2002
		 * QUALITY_HIGH_SPEED_720P      2003
		 * QUALITY_HIGH_SPEED_1080P     2004
		 * QUALITY_HIGH_SPEED_2160P     2005
		 */
		Log.d(TAG, "CamcorderProfile.quality = " + profile.quality);

		/**
		 * the video encoding bit rate measured in bits per second.
		 */
		Log.d(TAG, "CamcorderProfile.videoBitRate = " + profile.videoBitRate);

		/**
		 * The video encoder being used.
		 */
		Log.d(TAG, "CamcorderProfile.videoCodec = " + profile.videoCodec);

		/**
		 * the video frame height of the media in pixels.
		 */
		Log.d(TAG, "CamcorderProfile.videoFrameHeight = "
				+ profile.videoFrameHeight);

		/**
		 * the video frame rate of the media in frames per second.
		 */
		Log.d(TAG, "CamcorderProfile.videoFrameRate = "
				+ profile.videoFrameRate);

		/**
		 * the video frame width of the media in pixels.
		 */
		Log.d(TAG, "CamcorderProfile.videoFrameWidth = "
				+ profile.videoFrameWidth);
	}

	/**
	 * For each quality constant, logs whether CamcorderProfile.hasProfile reports it for this
	 * camera. Each check is guarded by the API level at which its constant is present, so fewer
	 * lines appear on older devices. The output follows the order of the checks, not the numeric
	 * order of the qualities.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static void listCameraProfile(int cameraId) {
		if ( ApiHelper.API11_OR_ABOVE )  {
			Log.d(TAG, "Camera #" + cameraId + ": QUALITY_1080P: "
					+ CamcorderProfile.hasProfile(cameraId,
							CamcorderProfile.QUALITY_1080P));
			if ( ApiHelper.API21_OR_ABOVE )
				Log.d(TAG,
						"Camera #"
								+ cameraId
								+ ": QUALITY_2160P: "
								+ CamcorderProfile.hasProfile(
										cameraId,
										CamcorderProfile.QUALITY_2160P));
			Log.d(TAG, "Camera #" + cameraId + ": QUALITY_480P: "
					+ CamcorderProfile.hasProfile(cameraId,
							CamcorderProfile.QUALITY_480P));
			Log.d(TAG, "Camera #" + cameraId + ": QUALITY_720P: "
					+ CamcorderProfile.hasProfile(cameraId,
							CamcorderProfile.QUALITY_720P));
			Log.d(TAG, "Camera #" + cameraId + ": QUALITY_CIF: "
					+ CamcorderProfile.hasProfile(cameraId,
							CamcorderProfile.QUALITY_CIF));
		}

		if ( ApiHelper.API8_OR_ABOVE)
			Log.d(TAG, "Camera #" + cameraId + ": QUALITY_HIGH: "
					+ CamcorderProfile.hasProfile(cameraId,
							CamcorderProfile.QUALITY_HIGH));

		// The high-speed qualities are only checked on API 21 and above.
		if ( ApiHelper.API21_OR_ABOVE ) {
			Log.d(TAG,
					"Camera #"
							+ cameraId
							+ ": QUALITY_HIGH_SPEED_1080P: "
							+ CamcorderProfile.hasProfile(
									cameraId,
									CamcorderProfile.QUALITY_HIGH_SPEED_1080P));
			Log.d(TAG,
					"Camera #"
							+ cameraId
							+ ": QUALITY_HIGH_SPEED_2160P: "
							+ CamcorderProfile.hasProfile(
									cameraId,
									CamcorderProfile.QUALITY_HIGH_SPEED_2160P));
			Log.d(TAG,
					"Camera #"
							+ cameraId
							+ ": QUALITY_HIGH_SPEED_480P: "
							+ CamcorderProfile.hasProfile(
									cameraId,
									CamcorderProfile.QUALITY_HIGH_SPEED_480P));
			Log.d(TAG,
					"Camera #"
							+ cameraId
							+ ": QUALITY_HIGH_SPEED_720P: "
							+ CamcorderProfile.hasProfile(
									cameraId,
									CamcorderProfile.QUALITY_HIGH_SPEED_720P));
			Log.d(TAG,
					"Camera #"
							+ cameraId
							+ ": QUALITY_HIGH_SPEED_HIGH: "
							+ CamcorderProfile.hasProfile(
									cameraId,
									CamcorderProfile.QUALITY_HIGH_SPEED_HIGH));
			Log.d(TAG,
					"Camera #"
							+ cameraId
							+ ": QUALITY_HIGH_SPEED_LOW: "
							+ CamcorderProfile.hasProfile(
									cameraId,
									CamcorderProfile.QUALITY_HIGH_SPEED_LOW));
		}
		
		if ( ApiHelper.API8_OR_ABOVE)
			Log.d(TAG, "Camera #" + cameraId + ": QUALITY_LOW: "
					+ CamcorderProfile.hasProfile(cameraId,
							CamcorderProfile.QUALITY_LOW));

		if (ApiHelper.API11_OR_ABOVE) {
			Log.d(TAG, "Camera #" + cameraId + ": QUALITY_QCIF: "
					+ CamcorderProfile.hasProfile(cameraId,
							CamcorderProfile.QUALITY_QCIF));
			// The QVGA qualities need API 15, so they get their own check inside the API 11 block.
			if (ApiHelper.API15_OR_ABOVE)
				Log.d(TAG, "Camera #" + cameraId + ": QUALITY_QVGA: "
						+ CamcorderProfile.hasProfile(cameraId,
								CamcorderProfile.QUALITY_QVGA));
			Log.d(TAG,
					"Camera #"
							+ cameraId
							+ ": QUALITY_TIME_LAPSE_1080P: "
							+ CamcorderProfile.hasProfile(
									cameraId,
									CamcorderProfile.QUALITY_TIME_LAPSE_1080P));
			// The 2160P time-lapse quality needs API 21, so it has its own check.
			if ( ApiHelper.API21_OR_ABOVE )
				Log.d(TAG,
						"Camera #"
								+ cameraId
								+ ": QUALITY_TIME_LAPSE_2160P: "
								+ CamcorderProfile.hasProfile(
										cameraId,
										CamcorderProfile.QUALITY_TIME_LAPSE_2160P));
			Log.d(TAG,
					"Camera #"
							+ cameraId
							+ ": QUALITY_TIME_LAPSE_480P: "
							+ CamcorderProfile.hasProfile(
									cameraId,
									CamcorderProfile.QUALITY_TIME_LAPSE_480P));
			Log.d(TAG,
					"Camera #"
							+ cameraId
							+ ": QUALITY_TIME_LAPSE_720P: "
							+ CamcorderProfile.hasProfile(
									cameraId,
									CamcorderProfile.QUALITY_TIME_LAPSE_720P));
			Log.d(TAG,
					"Camera #"
							+ cameraId
							+ ": QUALITY_TIME_LAPSE_CIF: "
							+ CamcorderProfile.hasProfile(
									cameraId,
									CamcorderProfile.QUALITY_TIME_LAPSE_CIF));
			Log.d(TAG,
					"Camera #"
							+ cameraId
							+ ": QUALITY_TIME_LAPSE_HIGH: "
							+ CamcorderProfile.hasProfile(
									cameraId,
									CamcorderProfile.QUALITY_TIME_LAPSE_HIGH));
			Log.d(TAG,
					"Camera #"
							+ cameraId
							+ ": QUALITY_TIME_LAPSE_LOW: "
							+ CamcorderProfile.hasProfile(
									cameraId,
									CamcorderProfile.QUALITY_TIME_LAPSE_LOW));
			Log.d(TAG,
					"Camera #"
							+ cameraId
							+ ": QUALITY_TIME_LAPSE_QCIF: "
							+ CamcorderProfile.hasProfile(
									cameraId,
									CamcorderProfile.QUALITY_TIME_LAPSE_QCIF));
			if (ApiHelper.API15_OR_ABOVE)
				Log.d(TAG,
						"Camera #"
								+ cameraId
								+ ": QUALITY_TIME_LAPSE_QVGA: "
								+ CamcorderProfile.hasProfile(
										cameraId,
										CamcorderProfile.QUALITY_TIME_LAPSE_QVGA));
		}
	}

	/**
	 * True only when the list is non-null and holds an element equal to value. For example, "auto"
	 * against [auto, macro] gives true, and any value against a null list gives false.
	 */
	public static boolean isSupported(String value, List<String> supported) {
		return supported != null && supported.indexOf(value) >= 0;
	}
}
