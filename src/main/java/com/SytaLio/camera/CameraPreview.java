/*
 * Shows a live camera preview: a ViewGroup wraps one SurfaceView child and reacts to its surface
 * callbacks. setCamera stores the camera and its supported preview sizes and asks for layout,
 * onMeasure then picks a preview size once, and onLayout centres the child scaled to that size's
 * aspect ratio. surfaceCreated attaches the camera to the surface, and surfaceChanged applies the
 * chosen size before starting the preview, autofocus and frame callbacks, so onMeasure must have
 * chosen a size by then. Static helpers set the camera's display orientation from the screen
 * rotation and the camera's mounting and facing.
 */
package com.SytaLio.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.MediaActionSound;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.SytaLio.util.ApiHelper;

import java.io.IOException;
import java.util.List;

/**
 * A basic camera preview class
 */
class CameraPreview extends ViewGroup implements Camera.AutoFocusCallback,
        Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";

    SurfaceView mSurfaceView;
    SurfaceHolder mHolder;
    /**
     * May be null; every surface callback checks it before touching the camera.
     */
    Camera mCamera;
    /**
     * Set only by loadMediaActionSound on API 16+, and otherwise null, which onAutoFocus checks
     * before playing.
     */
    MediaActionSound mMediaActionSound = null;

    /**
     * Filled by setCamera; while null, onMeasure picks no preview size.
     */
    List<Size> mSupportedPreviewSizes;
    /**
     * Chosen once in onMeasure and kept afterwards; setPreviewSize overwrites this same object's
     * fields.
     */
    Size mPreviewSize;
    int mCameraId;

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    SurfaceHolder getHolder() {
        return mHolder;
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    /**
     * size[0] is the width and size[1] the height, and both mPreviewSize and mCamera must be
     * non-null. The preview is stopped around setParameters, and the child's bounds follow on the
     * next layout pass because onLayout reads mPreviewSize.
     */
    public void setPreviewSize(int[] size) {
        mPreviewSize.width = size[0];
        mPreviewSize.height = size[1];
        mCamera.stopPreview();
        Camera.Parameters params = mCamera.getParameters();
        params.setPreviewSize(size[0], size[1]); // width, height
        mCamera.setParameters(params);
        mCamera.startPreview();
    }

    public int getCameraId() {
        return mCameraId;
    }

    public Camera getCamera() {
        return mCamera;
    }

    /**
     * The SurfaceView becomes this view's first child, the only one onLayout positions, and this
     * object becomes its surface listener.
     */
    CameraPreview(Context context, SurfaceView surfaceView) {
        super(context);
        mSurfaceView = surfaceView;
        addView(mSurfaceView);
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
        if (!ApiHelper.API11_OR_ABOVE) {
            // deprecated setting, but required on Android versions prior to 3.0
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    /**
     * Nulling the field stops onAutoFocus from playing sounds, and a second call finds null and
     * does nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void releaseMediaActionSound() {
        Log.d(TAG, "releaseMediaActionSound");
        if (!ApiHelper.API16_OR_ABOVE) {
            Log.d(TAG, "releaseMediaActionSound: API " + Build.VERSION.SDK_INT + ": API 16+ only");
        } else if (null != mMediaActionSound) {
            mMediaActionSound.release();
            mMediaActionSound = null;
        }
    }

    /**
     * Each call creates a new player and replaces the field. Four clips are preloaded, but only
     * FOCUS_COMPLETE is played in this class.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void loadMediaActionSound() {
        Log.d(TAG, "loadMediaActionSound");
        if (!ApiHelper.API16_OR_ABOVE) {
            Log.d(TAG, "loadMediaActionSound: API " + Build.VERSION.SDK_INT + ": API 16+ only");
        } else {
            mMediaActionSound = new MediaActionSound();
            mMediaActionSound.load(MediaActionSound.FOCUS_COMPLETE);
            mMediaActionSound.load(MediaActionSound.SHUTTER_CLICK);
            mMediaActionSound.load(MediaActionSound.START_VIDEO_RECORDING);
            mMediaActionSound.load(MediaActionSound.STOP_VIDEO_RECORDING);
        }
    }

    /**
     * A null camera clears mCamera but keeps the earlier supported sizes and mPreviewSize. A
     * non-null one triggers a new measure, though onMeasure keeps any preview size it already
     * chose.
     */
    public void setCamera(int cameraId, Camera camera) {
        Log.d(TAG, "setCamera");
        mCameraId = cameraId;
        mCamera = camera;
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            mSupportedPreviewSizes = params.getSupportedPreviewSizes();
            Log.d(TAG, "setCamera: call requestLayout");
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(TAG, "onMeasure");
        // isInLayout exists only from API 18, hence the guard.
        if (ApiHelper.API18_OR_ABOVE) {
            Log.d(TAG, "onMeasure: isInLayout? " + isInLayout());
        }
        Log.d(TAG, "onMeasure: isLayoutRequested? " + isLayoutRequested());
        Log.d(TAG, "onMeasure: widthMeasureSpec = " + widthMeasureSpec
                + ", heightMeasureSpec = " + heightMeasureSpec);
        Log.d(TAG, "onMeasure: getSuggestedMinimumWidth() returns "
                + getSuggestedMinimumWidth()
                + ", getSuggestedMinimumHeight() returns "
                + getSuggestedMinimumHeight());
        Log.d(TAG, "onMeasure: resolveSize() returns "
                + resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec));
        Log.d(TAG, "onMeasure: resolveSize() returns "
                + resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        // We purposely disregard child measurements because act as a
        // wrapper to a SurfaceView that centers the camera preview instead
        // of stretching it.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // With an exact spec (match_parent) resolveSize returns the parent's size; with an at-most
        // spec it returns the smaller of the suggested minimum and the spec size.
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        Log.d(TAG, "onMeasure: width = " + width);
        Log.d(TAG, "onMeasure: height = " + height);
        setMeasuredDimension(width, height);

        // Sizes come only from setCamera, so before a camera is set only the view's own dimensions
        // are measured.
        if (mSupportedPreviewSizes != null) {
            // Screen orientation taken from the current configuration.
            final boolean isLandscape = (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE);
            Log.d(TAG, "onMeasure: screen orientation is landscape? " + isLandscape);
            // Swapping by orientation makes tallSide / shortSide follow the view's landscape-frame
            // ratio: a 1080x1920 portrait view gives tallSide 1920, shortSide 1080 and a target
            // ratio of about 1.78.
            final int tallSide = isLandscape ? width : height;
            final int shortSide = isLandscape ? height : width;
            Log.d(TAG, "onMeasure: tallSide = " + tallSide + ", shortSide = " + shortSide);
            Log.d(TAG, "onMeasure: mPreviewSize: |" + mPreviewSize + "|");
            // Chosen only on the first measure that has sizes; later size changes of the view do
            // not pick again.
            if (mPreviewSize == null) {
                mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, tallSide, shortSide);
            }
            Log.d(TAG, "onMeasure: mPreviewSize = " + mPreviewSize.width + "x" + mPreviewSize.height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the first child is positioned, on every layout pass, so a preview size chosen or
        // changed after the first pass is applied too.
        if (getChildCount() > 0) {
            final View child = getChildAt(0);

            final int width = r - l;
            final int height = b - t;
            // As in onMeasure, the preview's width lies along the screen width in landscape and
            // along its height in portrait. Until a preview size is chosen the child fills this view.
            final boolean isLandscape = (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE);
            // In portrait the preview's width and height are swapped, so a 640x480 preview counts
            // as 480 wide and 640 high.
            final int previewWidth = mPreviewSize == null ? width
                    : (isLandscape ? mPreviewSize.width : mPreviewSize.height);
            final int previewHeight = mPreviewSize == null ? height
                    : (isLandscape ? mPreviewSize.height : mPreviewSize.width);
            Log.d(TAG, "onLayout: width = " + width);
            Log.d(TAG, "onLayout: height = " + height);
            Log.d(TAG, "onLayout: previewWidth = " + previewWidth);
            Log.d(TAG, "onLayout: previewHeight = " + previewHeight);
            // Center the child SurfaceView within the parent.
            if (width * previewHeight > height * previewWidth) {
                // Here the view is relatively wider than the preview, so the child takes the full
                // height and is centred horizontally; integer division truncates.
                final int scaledChildWidth = previewWidth * height / previewHeight;
                Log.d(TAG, "onLayout: (1) scaledChildWidth = " + scaledChildWidth);
                child.layout((width - scaledChildWidth) / 2, 0,
                        (width + scaledChildWidth) / 2, height);
                Log.d(TAG, "onLayout: (1) " + (width - scaledChildWidth) / 2
                        + ", 0, " + (width + scaledChildWidth) / 2
                        + ", " + height);
            } else {
                final int scaledChildHeight = previewHeight * width / previewWidth;
                Log.d(TAG, "onLayout: (2) scaledChildHeight = " + scaledChildHeight);
                Log.d(TAG, "onLayout: (2) 0, " + (height - scaledChildHeight) / 2
                        + ", " + width + ", " + (height + scaledChildHeight) / 2);
                child.layout(0, (height - scaledChildHeight) / 2,
                        width, (height + scaledChildHeight) / 2);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The preview is only started later, in surfaceChanged; if setPreviewDisplay throws, the
        // error is logged and nothing is shown.
        try {
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
            }
        } catch (IOException exception) {
            Log.e(TAG, "surfaceCreated: IOException caused by setPreviewDisplay()", exception);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview is stopped; this class never calls release on the camera.
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * Among the sizes whose width/height ratio lies within 0.1 of w/h, returns the one whose
     * height is closest to h, keeping the earlier entry on a tie. For w=1920, h=1080 and sizes
     * 1280x720, 1920x1080 and 640x480, the 4:3 entry is skipped and 1920x1080 wins with a
     * difference of 0. A null or empty list gives null.
     */
    public static Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        // Maximum allowed difference between aspect ratios.
        final double ASPECT_TOLERANCE = 0.1;
        final double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // Try to find an size match aspect ratio and size
        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            // A ratio outside the tolerance is skipped, so it cannot win here even with a closer
            // height.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (Math.abs(size.height - h) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - h);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            // The fallback picks by height alone, so any non-empty list yields a size.
            for (Size size : sizes) {
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }
        return optimalSize;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d(TAG, "surfaceChanged");
        // Without a camera (before setCamera, or after it was cleared with null) there is no
        // preview to start.
        if (mCamera == null) {
            return;
        }
        // The preview size chosen in onMeasure is applied before startPreview. The preview is
        // stopped first, since it may already run when the surface changes again.
        mCamera.stopPreview();
        Camera.Parameters parameters = mCamera.getParameters();
        String focusMode = parameters.getFocusMode();
        Log.d(TAG, "surfaceChanged: getFocusMode() returns " + focusMode);
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        Log.d(TAG, "surfaceChanged: setPreviewSize(width = "
                + mPreviewSize.width + ", height = " + mPreviewSize.height + ")");
        mCamera.setParameters(parameters);
        CameraHelper.listCameraParameters(mCamera);
        mCamera.startPreview();
        // autoFocus is only valid while the preview runs, so it follows startPreview; its result
        // arrives in onAutoFocus.
        mCamera.autoFocus(this);
        // Registers onPreviewFrame to receive each preview frame.
        mCamera.setPreviewCallback(this);
        if (ApiHelper.API16_OR_ABOVE) {
            // Focus-move callbacks exist only from API 16; this one just logs when continuous
            // focus starts or stops moving.
            mCamera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                @Override
                public void onAutoFocusMoving(boolean start, Camera camera) {
                    Log.d(TAG, "AutoFocusMoveCallback.onAutoFocusMoving");
                    Log.d(TAG, "AutoFocusMoveCallback.onAutoFocusMoving: start? " + start);
                }
            }); // API 16
        }
        Log.d(TAG, "surfaceChanged: call requestLayout");
        // A new layout pass lets onLayout resize the child to the preview size now applied.
        requestLayout();
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Log.d(TAG, "onAutoFocus");
        // Play clip to alert the user that the camera has completed the
        // autofocus action, API 16+ required.
        if (ApiHelper.API16_OR_ABOVE && null != mMediaActionSound) {
            Log.d(TAG, "onAutoFocus: MediaActionSound.play(MediaActionSound.FOCUS_COMPLETE)");
            // Played only when loadMediaActionSound has run and no release has followed.
            mMediaActionSound.play(MediaActionSound.FOCUS_COMPLETE);
        }
        Log.d(TAG, "onAutoFocus: success? " + success + " on " + camera);
        Camera.Parameters parameters = camera.getParameters();
        float[] dist = new float[3];
        // getFocusDistances fills near, optimal and far distances in that order; the far value can
        // be positive infinity, logged next for comparison.
        parameters.getFocusDistances(dist);
        Log.d(TAG, "onAutoFocus: near focus distance = " + dist[0]);
        Log.d(TAG, "onAutoFocus: optimal focus distance = " + dist[1]);
        Log.d(TAG, "onAutoFocus: far focus distance = " + dist[2]);
        Log.d(TAG, "onAutoFocus: infinity = " + Float.POSITIVE_INFINITY);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Called for every preview frame once surfaceChanged registered this object; the frame
        // data is not read here.
        if (ApiHelper.API16_OR_ABOVE && null != mMediaActionSound) {
        }
    }

    /**
     * Calculate the Camera display orientation, API 9+ required.
     * @param context
     * @param cameraId index of the camera, 0 ≤ cameraId &lt; number of cameras
     * @param camera
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void setCameraDisplayOrientation(Context context, int cameraId, Camera camera) {
        // Each failed check logs and returns without changing the camera's orientation.
        if (!ApiHelper.API9_OR_ABOVE) { // do not call CameraInfo if API < 9!
            Log.d(TAG, "setCameraDisplayOrientation: API " + Build.VERSION.SDK_INT + ": API 9+ only");
            return;
        }
        if (null == context) {
            Log.d(TAG, "setCameraDisplayOrientation: Context is null");
            return;
        }
        if (null == camera) {
            Log.d(TAG, "setCameraDisplayOrientation: Camera is null");
            return;
        }
        int numberOfCameras = Camera.getNumberOfCameras();
        // Valid ids run from 0 to the camera count minus one; with 2 cameras, 2 is rejected.
        if (0 > cameraId || cameraId >= numberOfCameras) {
            Log.d(TAG, "setCameraDisplayOrientation: cameraId = " + cameraId
                    + ": out of range: # of cameras = " + numberOfCameras);
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Delegates to the overload below, which needs only the info's orientation and facing.
        setCameraDisplayOrientation(context, info, camera);
    }

    /**
     * Calculate the Camera display orientation, API 9+ required,
     * from the display rotation and the camera's orientation and facing.
     * @param info only the "orientation" and "facing" CameraInfo fields are used
     * @param context
     * @param camera
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void setCameraDisplayOrientation(Context context,
            Camera.CameraInfo info, Camera camera) {
        if (!ApiHelper.API9_OR_ABOVE) { // do not call CameraInfo if API < 9!
            Log.d(TAG, "setCameraDisplayOrientation: API " + Build.VERSION.SDK_INT + ": API 9+ only");
            return;
        }
        if (null == context) {
            Log.d(TAG, "setCameraDisplayOrientation: Context is null");
            return;
        }
        if (null == camera) {
            Log.d(TAG, "setCameraDisplayOrientation: Camera is null");
            return;
        }
        if (null == info) {
            Log.d(TAG, "setCameraDisplayOrientation: Camera.CameraInfo is null");
            return;
        }
    	WindowManager windowMgr = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();
        int rotation = display.getRotation();
        // Stays 0 if the rotation matches none of the four constants.
        int displayOrientation = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
            	displayOrientation = 0;
            	break;
            case Surface.ROTATION_90:
            	displayOrientation = 90;
            	break;
            case Surface.ROTATION_180:
            	displayOrientation = 180;
            	break;
            case Surface.ROTATION_270:
            	displayOrientation = 270;
            	break;
        }
        Log.d(TAG, "setCameraDisplayOrientation: "
                + "Display.getRotation() returns " + rotation);
        Log.d(TAG, "setCameraDisplayOrientation: "
                + "CameraInfo.orientation = " + info.orientation);
        int result;
        // The front camera's preview is mirrored, so its rotation is reversed: orientation 270 at
        // display rotation 90 gives (270+90)%360 = 0, then (360-0)%360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + displayOrientation) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Adding 360 keeps the value non-negative: a back camera at orientation 90 with
            // display rotation 270 gives (90-270+360)%360 = 180.
            result = (info.orientation - displayOrientation + 360) % 360;
        }
        Log.d(TAG, "setCameraDisplayOrientation: result = " + result);
        camera.setDisplayOrientation(result);
    }

}
