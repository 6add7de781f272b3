package com.SytaLio.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import com.SytaLio.util.ApiHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * The {@code RecordVideoTask} class encapsulates the process of
 * recording video.
 */
public final class RecordVideoTask
	extends AsyncTask<Integer, Void, Boolean> {
	/** TAG used in {@code Log}. */
	private static final String TAG = "RecordVideoTask";
	
	/** Camera ID */
	private final int mCameraId;
	/** {@code Camera} object. */
	private final Camera mCamera;
	/** {@code Surface}. */
	private final Surface mSurface;
	/** Video size. */
	private int[] mVideoSize;
	
	/**
	 * {@code OnRecordStartListener} listens
	 * video recording starting.
	 */
	interface OnRecordStartListener {
		void onRecordStart();
	}
	
	/**
	 * {@code OnRecordStopListener} listens
	 * video recording stopping.
	 */
	interface OnRecordStopListener {
		void onRecordStop();
	}
	
	/**
	 * {@link com.SytaLio.camera.RecordVideoTask.OnRecordStartListener OnRecordStartListener} object.
	 */
	OnRecordStartListener mOnRecordStartListener = null;
	/**
	 * {@link com.SytaLio.camera.RecordVideoTask.OnRecordStopListener OnRecordStopListener} object.
	 */
	OnRecordStopListener mOnRecordStopListener = null;
	
	/** {@link MediaRecorder}. */
	private MediaRecorder mMediaRecorder = null;
	
	/**
	 * Constructs a {@code RecordVideoTask} object.
	 * 
	 * @param cameraPreview	a {@link CameraPreview} object is required
	 * 						to access the Camera and the Surface.
	 * @param videoSize		the video size.
	 */
	RecordVideoTask(final CameraPreview cameraPreview, final int[] videoSize) {
		mCameraId = cameraPreview.getCameraId();
		mCamera = cameraPreview.getCamera();
		mSurface = cameraPreview.getHolder().getSurface();
		mVideoSize = videoSize;
	}
	
	/**
	 * Sets {@link OnRecordStartListener}.
	 * 
	 * @param listener	an {@code OnRecordStartListener} object.
	 */
	public void setOnRecordStartListener(final OnRecordStartListener listener) {
		mOnRecordStartListener = listener;
	}

	/**
	 * Sets {@link OnRecordStopListener}.
	 * 
	 * @param listener	an {@code OnRecordStopListener} object.
	 */
	public void setOnRecordStopListener(final OnRecordStopListener listener) {
		mOnRecordStopListener = listener;
	}

	/**
	 * Gets the video size.
	 * @return	the video size.
	 */
	public int[] getVideoSize() {
		return mVideoSize;
	}
	
	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground. The camera must be unlocked here so that
		// setCamera in ready() can hand it to the media recorder.
		Log.d(TAG, "onPreExecute");

		set();
	}
	
	/**
	 * Start recording.
	 * @param degreesArray	the angle by which the recording should be rotated
	 * 						clockwise, or -1 for no rotation.
	 * @return				{@code true} if successful; {@code false} otherwise.
	 */
	@Override
	protected Boolean doInBackground(final Integer... degreesArray) {
		Log.d(TAG, "doInBackground");
		boolean retVal = false;
		
		if (isCancelled())
			retVal = false;
		else {
			// Callers must pass at least one value to execute(): a rotation in degrees, or -1 for
			// none.
			int degrees = degreesArray[0];
			if (false == ready(degrees))
				retVal = false;
			else {
				Log.d(TAG, "start recording...");
				// This is only reached after ready() returned true, i.e. after prepare() succeeded
				// on this recorder. start() may still fail with a RuntimeException; the false
				// result then sends onPostExecute to reset(), which releases the recorder.
				try {
					mMediaRecorder.start();
					retVal = true;
				} catch (RuntimeException e) {
					Log.d(TAG, "RuntimeException starting MediaRecorder: " + e.getMessage());
				}
			}
		}
		
		return retVal;
	}
	
	@Override
	protected void onCancelled(final Boolean result) {
		Log.d(TAG, "onCancelled(Object)");
		Log.d(TAG, "onCancelled(Object): result = " + result);
		reset();
	}
	
	@Override
	protected void onPostExecute(final Boolean result) {
		Log.d(TAG, "onPostExecute");
		Log.d(TAG, "onPostExecute: returns " + result);
		/*
		 * If mediaRecorder.start() fails then
		 * we must release mediaRecorder object,
		 * else an IllegalStateException will be thrown
		 * when we try to stop recording.
		 */
		if (true == result) {
			// The start listener only fires after start() succeeded. A false result goes to
			// reset(), which releases the recorder.
			if (null != mOnRecordStartListener)
				mOnRecordStartListener.onRecordStart();
		}
		else
			reset();
	}
	
	/**
	 * Clear focus.
	 */
	private void clearFocus() {
		Log.d(TAG, "clearFocus");

		if (null == mCamera)
			Log.d(TAG, "clearFocus: mCamera is null");
		else {
			Camera.Parameters parameters = mCamera.getParameters();
			
			List<String> focusModeList = parameters.getSupportedFocusModes();
			
			// Macro is only set when the device lists it. Otherwise the parameters are written
			// back unchanged.
			if (ApiHelper.API5_OR_ABOVE) {
				if (CameraHelper.isSupported(Camera.Parameters.FOCUS_MODE_MACRO, focusModeList))
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
			}
			
			mCamera.setParameters(parameters);
		}
	}
	/**
	 * Set focus.
	 */
	private void setFocus() {
		Log.d(TAG, "setFocus");

		if (null == mCamera)
			Log.d(TAG, "setFocus: mCamera is null");
		else {
			Camera.Parameters parameters = mCamera.getParameters();
			
			List<String> focusModeList = parameters.getSupportedFocusModes();
			
			if (ApiHelper.API9_OR_ABOVE) {
				if (CameraHelper.isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, focusModeList))
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				// This check runs after the continuous-video one, so on API 14 and above
				// continuous-picture wins when both modes are supported.
				if (ApiHelper.API14_OR_ABOVE) {
					if (CameraHelper.isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, focusModeList))
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}
			}
			
			mCamera.setParameters(parameters);
		}
	}
	
	/**
	 * Lists the camera parameters and profile, switches the focus mode
	 * for recording, and then unlocks {@code mCamera} so that it can be
	 * used by the media recorder.
	 */
	private void set() {
		CameraHelper.listSupportedCameraParameters(mCamera);
		CameraHelper.listCameraProfile(mCameraId);

		// The focus is changed while the camera is still locked. After unlock() the camera belongs
		// to the media recorder until reset() locks it again.
		clearFocus();
		
		mCamera.unlock();
	}
	
	/**
	 * Notifies the {@link OnRecordStopListener}, resets and releases the
	 * media recorder, then locks {@code mCamera} again and restores the
	 * focus mode.
	 */
	private void reset() {
		Log.d(TAG, "reset");

		// The stop listener runs before the recorder is released and the camera is relocked.
		if (null != mOnRecordStopListener)
			mOnRecordStopListener.onRecordStop();
		
		// reset() comes before release(). Nulling the field makes a later stop() see no recorder
		// and return null. A task cancelled before ready() has no recorder to release.
		if (null != mMediaRecorder) {
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		
		// The camera is relocked before setFocus, because setFocus changes the camera parameters
		// again.
		mCamera.lock();

		setFocus();
	}
	
	/**
	 * Check whether the task is recording.
	 * Waits for the task to complete.
	 * @return	{@code true} if it's recording; {@code false} otherwise.
	 */
	public boolean isRecording() {
		Log.d(TAG, "RecordVideoTask.isRecording");
		boolean retVal = false;
		
		Log.d(TAG, "Wait for the task to complete...");
		// This blocks the calling thread until doInBackground returns. Cancellation, an exception
		// or an interrupt all yield false.
		try {
			retVal = this.get();
			Log.d(TAG, "AsyncTask.get returns " + retVal);
		} catch (CancellationException e) {
			Log.d(TAG, "AsyncTask.get: CancellationException: |" + e.getMessage() + "|");
		} catch (ExecutionException e) {
			Log.d(TAG, "AsyncTask.get: ExecutionException: |" + e.getMessage() + "|");
		} catch (InterruptedException e) {
			Log.d(TAG, "AsyncTask.get: InterruptedException: |" + e.getMessage() + "|");
		}
		
		return retVal;
	}
	
	/**
	 * Recording stopping.
	 * @return	the video output file if stopping succeeded;
	 * 			{@code null} otherwise.
	 */
	public File stop() {
		Log.d(TAG, "RecordVideoTask.stop");
		File retVal = null;
		
		// With no recorder (never prepared, or already reset) this returns null and touches
		// nothing.
		if (null == mMediaRecorder)
			Log.d(TAG, "RecordVideoTask.stop: MediaRecorder is null");
		else {
			Log.d(TAG, "stop recording...");
			boolean success = false;
			try {
				// On a RuntimeException (an IllegalStateException, or no valid data recorded yet)
				// the recorder is still reset and released below, but no file is returned.
				mMediaRecorder.stop();
				success = true;
			} catch (RuntimeException e) {
				Log.d(TAG, "MediaRecorder.stop: RuntimeException: |" + e.getMessage() + "|");
			}
			
			reset();

			if (true == success)
				retVal = mMediaFile;
		}
		
		return retVal;
	}
	
	/** Height of the preview in pixels. */
	private int mHeight = -1;
	/** {@code File} object for media. */
	private File mMediaFile = null;
	
	/**
	 * Ready for recording.
	 * @param orientation	the angle by which the image should be rotated
	 * 						clockwise, or -1 for no rotation.
	 * @return				{@code true} if successful; {@code false} otherwise.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean ready(final int orientation) {
		boolean retVal = false;
		
		// A fresh recorder is created for each run. reset() releases it whether this method
		// succeeds or not.
		mMediaRecorder = new MediaRecorder();
		
		try {
			// high-quality camcorder profile
			CamcorderProfile camcorderProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH);
			CameraHelper.listCamcorderProfile(camcorderProfile);
			
			/* Step 1: Set camera to MediaRecorder */
			mMediaRecorder.setCamera(mCamera);
			
			/* Step 2: Set source */
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			
			/* Step 3: Set output format and video encoding */
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			
			Log.d(TAG, "profile.videoFrameWidth = " + camcorderProfile.videoFrameWidth);
			Log.d(TAG, "profile.videoFrameHeight = " + camcorderProfile.videoFrameHeight);
			// With no size from the caller, the QUALITY_HIGH profile size is used and kept, so
			// getVideoSize() reports it afterwards.
			if (null == mVideoSize) {
				// set mVideoSize
				mVideoSize = new int[2];
				mVideoSize[0] = camcorderProfile.videoFrameWidth;
				mVideoSize[1] = camcorderProfile.videoFrameHeight;
			}
			Log.d(TAG, "mVideoSize = " + mVideoSize[0] + "x" + mVideoSize[1]);
			mMediaRecorder.setVideoSize(mVideoSize[0], mVideoSize[1]);
			mMediaRecorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate);
			mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			
			/* Step 4: Set output file */
			File mediaStorageDir = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"SytaLio");
			// A plain file in the directory's place fails the run. onPostExecute then releases the
			// recorder.
			if (true == mediaStorageDir.exists()) {
				boolean isFile = mediaStorageDir.isFile();
				if (true == isFile) {
					Log.d(TAG, "ERROR: " + mediaStorageDir.getAbsolutePath() + ": not a directory");
					return retVal;
				}
			} else {
				boolean success = mediaStorageDir.mkdirs();
				if (false == success) {
					Log.d(TAG, "ERROR: " + mediaStorageDir.getAbsolutePath() + ": cannot make directories");
					return retVal;
				}
			}
			Log.d(TAG, mediaStorageDir.getPath());
			Log.d(TAG, mediaStorageDir.getAbsolutePath());
			
			// The name has one-second resolution, so two recordings started within the same second
			// get the same path.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			Log.d(TAG, timeStamp);
			
			mMediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
			Log.d(TAG, mMediaFile.getAbsolutePath());
			
			mMediaRecorder.setOutputFile(mMediaFile.getAbsolutePath());
			
			/* Step 5: Set the preview output */
			mMediaRecorder.setPreviewDisplay(mSurface);
			
			// Set the orientation hint for output video playback.
			int degrees = 0;	
			// Example: a front camera with sensor orientation 270 and orientation 90 gives (270 -
			// 90 + 360) % 360 = 180. A back camera with 90 and orientation 270 gives (90 + 270) %
			// 360 = 0. The + 360 keeps the front result non-negative, e.g. 90 - 270 = -180 becomes
			// 180.
			if (-1 != orientation) {
				// set degrees
			    Camera.CameraInfo info =
			            new Camera.CameraInfo();
			    Camera.getCameraInfo(mCameraId, info);
			    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			        degrees = (info.orientation - orientation + 360) % 360;
			    } else {  // back-facing
			        degrees = (info.orientation + orientation) % 360;
			    }
			}
			Log.d(TAG, "prepareVideoRecorder: MediaRecorder.setOrientationHint(" + degrees + ")");
			// setOrientationHint accepts only 0, 90, 180 or 270, so orientation must be -1 or a
			// multiple of 90.
			mMediaRecorder.setOrientationHint(degrees);	
			/* Step 6: Prepare configured MediaRecorder */
			mMediaRecorder.prepare();
			
			// True only once prepare() has returned; any earlier return or exception leaves false.
			retVal = true;
		} catch (IllegalStateException e) {
			Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
		} catch (IOException e) {
			Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
		}
		
		return retVal;
	}
}
