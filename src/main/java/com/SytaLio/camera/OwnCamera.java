/*
 * Runs a guided record-and-upload session on top of a live camera preview. Once both video
 * surfaces exist, DownloadMovie fetches the movie list, or the list cached in SharedPreferences is
 * reused, and onDownloadMovieTaskEnd starts playback at index SHIFT. Touches and completion
 * callbacks then move each movie from full-screen watching to a small looping overlay, where the
 * record button records a response. Ending a recording opens a dialog that uploads the file
 * through NetPutTask and advances, reviews it side by side, or discards it for a retake. After the
 * last movie, a fixed result is returned and the activity finishes. Shared state is the index
 * miMovie, the flags mIsRecorded and mMovieWatched, and the per-movie slots in
 * mMediaFileRecordedArray.
 */
package com.SytaLio.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.SytaLio.util.ApiHelper;
import com.SytaLio.util.DownloadMovie;
import com.SytaLio.util.HeaderInfo;
import com.SytaLio.util.MovieInfo;
import com.SytaLio.util.NetPutTask;
import com.SytaLio.util.PlayVideoManager;
import com.SytaLio.util.ProgressBarTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Acts as the SurfaceHolder callback for both video surfaces and as the listener that
 * DownloadMovie calls when its work ends.
 */
public class OwnCamera extends Activity implements SurfaceHolder.Callback, DownloadMovie.OnDownloadMovieTaskEndListener {

    static private final String TAG = "OwnCamera";

    /**
     * Pixel width and height of the overlay frame that holds the looping video. With the padding
     * set in onCreate (50+10 on each axis), the surface inside is left with 140x140 pixels.
     */
    private static final int SQUARE_SIZE = 200;

    /**
     * Wraps mCameraSurfaceView and is the activity's content view. onResume gives it the opened
     * camera, and onPause detaches it with setCamera(-1, null).
     */
    private CameraPreview mCameraPreview;

    /**
     * Callback for a finished recording. In this class it is invoked only on the timer path in
     * onRecordClick, not when recording is stopped by hand.
     */
    interface OnMediaFileListener {
        void onMediaFile(File mediaFile);
    }

    OnMediaFileListener mOnMediaFileListener = null;

    public void setOnMediaFileListener(OnMediaFileListener listener) {
        mOnMediaFileListener = listener;
    }

    /**
     * Cached copies of the last stored movie list and size strings. onDownloadMovieTaskEnd falls
     * back to them when the download returns no movie info.
     */
    private SharedPreferences mSharedPreferences;
    private String mMovieInfoStr;
    private String mPreviewSizeStr;
    private String mVideoSizeStr;

    private static final String SHARED_PREFERENCES__MOVIE_INFO_STR = "MOVIE_INFO_STR";
    private static final String SHARED_PREFERENCES__PREVIEW_SIZE_STR= "PREVIEW_SIZE_STR";
    private static final String SHARED_PREFERENCES__VIDEO_SIZE_STR= "VIDEO_SIZE_STR";

    /**
     * Clears all three caches first, so any key that is missing or unreadable stays null. Because
     * the reads run in order, a ClassCastException on the first key leaves the later two unread
     * and null, although the log names only the movie-info key.
     */
    private void initSharedPreferences() {
        mMovieInfoStr = null;
        mPreviewSizeStr = null;
        mVideoSizeStr = null;
        try {
            mMovieInfoStr = mSharedPreferences.getString(SHARED_PREFERENCES__MOVIE_INFO_STR, null);
            Log.d(TAG, "mMovieInfoStr: |" + mMovieInfoStr + "|");
            mPreviewSizeStr = mSharedPreferences.getString(SHARED_PREFERENCES__PREVIEW_SIZE_STR, null);
            Log.d(TAG, "mPreviewSizeStr: |" + mPreviewSizeStr + "|");
            mVideoSizeStr = mSharedPreferences.getString(SHARED_PREFERENCES__VIDEO_SIZE_STR, null);
            Log.d(TAG, "mVideoSizeStr: |" + mVideoSizeStr + "|");
        } catch (ClassCastException e) {
            Log.e(TAG, "SharedPreferences.getString(|" + SHARED_PREFERENCES__MOVIE_INFO_STR + "|): ClassCastException: |" + e.getMessage() + "|");
        }
    }

    /**
     * Persists the three strings, then copies each movie flagged in isUpdateArray from the play
     * directory to the backup directory. isUpdateArray must be at least as long as movieInfoArray.
     * apply() writes the preferences asynchronously, so the copy loop does not wait for the write
     * to finish.
     */
    private void backup(String movieInfoStr, MovieInfo[] movieInfoArray, boolean[] isUpdateArray, String previewSizeStr, String videoSizeStr) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(SHARED_PREFERENCES__MOVIE_INFO_STR, movieInfoStr);
        editor.putString(SHARED_PREFERENCES__PREVIEW_SIZE_STR, previewSizeStr);
        editor.putString(SHARED_PREFERENCES__VIDEO_SIZE_STR, videoSizeStr);
        editor.apply();
        // copy updated videos from the play movie directory to the backup movie directory
        for (int i = 0; i < movieInfoArray.length; ++i) {
            // Only movies marked as updated are copied. Others are assumed to be already present
            // in the backup directory from an earlier run.
            if (isUpdateArray[i]) {
                String name = movieInfoArray[i].getName();
                File downloadMovie = new File(mPlayMovieDir, name);
                File backupMovie = new File(mBackupMovieDir, name);
                // A name containing separators or ".." that resolves outside either directory is
                // logged and skipped, so the copy can neither read nor write outside the two movie
                // directories.
                if (!isInsideDir(mPlayMovieDir, downloadMovie) || !isInsideDir(mBackupMovieDir, backupMovie)) {
                    Log.e(TAG, "backup: |" + name + "|: not a file name inside the movie directories");
                    continue;
                }
                try {
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(downloadMovie));
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(backupMovie));
                    byte[] buf = new byte[8192];
                    int bytes_read;
                    @SuppressWarnings("unused")
                    long bytes_total = 0;
                    // Copies in 8192-byte chunks until read returns -1 at end of file. An
                    // IOException drops only this movie; the loop goes on with the next one.
                    while ((bytes_read = bis.read(buf, 0, buf.length)) >= 0) {
                        bytes_total += bytes_read;
                        bos.write(buf, 0, bytes_read);
                    }
                    bis.close();
                    bos.close();
                } catch (IOException e) {
                	Log.e(TAG, "backup: |" + downloadMovie + "| -> |" + backupMovie + "|: IOException: |" + e.getMessage() + "|");
                }
            }
        }
    }

    // returns true if file resolves to a location inside dir (dir null means the current directory)
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = (dir != null ? dir : new File("")).getCanonicalPath();
            // The trailing separator stops a sibling with a shared prefix from matching. For dir
            // "/d/movies", the file "/d/movies2/a.mp4" fails and "/d/movies/a.mp4" passes. The
            // directory itself ("/d/movies") also fails, because it lacks the separator.
            if (!dirPath.endsWith(File.separator)) {
                dirPath += File.separator;
            }
            // getCanonicalPath resolves "." and ".." segments and symbolic links before comparing,
            // so "/d/movies/../x" becomes "/d/x" and is rejected.
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            Log.e(TAG, "isInsideDir: |" + file + "|: IOException: |" + e.getMessage() + "|");
            return false;
        }
    }

    /**
     * Image shown on the record button while a recording runs (set in onRecordStart). RECORD_ON is
     * restored in onRecordStop and shown while idle.
     */
    private static final int RECORD_OFF = R.drawable.cam_start;
    private static final int RECORD_ON = R.drawable.normal;
    /**
     * Index of the first movie played after the download. Slot 0 of the movie and recording arrays
     * is never played, recorded or deleted by this class.
     */
    private static int SHIFT = 1;
    private ImageButton mRecordImageButton = null;

    /**
     * Set once the download callback has run. It keeps a later surfaceCreated from starting a
     * second download.
     */
    private boolean mIsDownloaded = false;
    private FrameLayout fl;
    /**
     * Opened in onResume and released and set to null in onPause. It is valid only while the
     * activity is resumed.
     */
    Camera mCamera;

    private FrameLayout mLoopSurfaceFrameLayout = null;
    private FrameLayout mSurfaceFrameLayout = null;
    private LinearLayout mProgressLinearLayout = null;
    private LinearLayout mButtonLinearLayout = null;
    private PlayVideoManager mLoopPlayVideoManager = null;
    private PlayVideoManager mPlayVideoManager = null;
    private GLSurfaceView mGLSurfaceView = null;
    private SurfaceView mLoopSurfaceView = null;

    private SurfaceView mPlaySurfaceView = null;
    /**
     * Each playback method (watch, loop, review) sets its matching mode.
     */
    enum VideoMode {
        NONE, WATCH, LOOP, REVIEW
    }
    private VideoMode mVideoMode = VideoMode.NONE;
    /**
     * Current position in mMovieInfoArray and mMediaFileRecordedArray. It starts at SHIFT, is
     * advanced by the play-surface touch, the completion listener and recordVideoDone, and is
     * never moved backwards.
     */
    private int miMovie = SHIFT;
    /**
     * Whether the current movie has finished one full-screen viewing. The completion listener uses
     * it to choose between watching again and switching to the loop overlay. recordVideoDone
     * resets it for each new movie.
     */
    private boolean mMovieWatched = false;
    /**
     * Built once in onCreate and shown again each time a playback mode is entered.
     */
    private Toast mSkipVideoToast = null;
    private Toast mEnlargeToast = null;
    private Toast mSwapToast = null;
    private Toast mPopupToast = null;

    /**
     * Full-screen viewing phase: stops the main player, hides the overlay, progress bar and
     * buttons, and plays the movie once on the large surface. mMovieInfoArray must be set and
     * iMovie in range, so this must not be called before the download callback.
     */
    private void watchVideo(int iMovie) {
        Log.d(TAG, "Watch " + iMovie + " Video");
        mVideoMode = VideoMode.WATCH;
        mPlayVideoManager.stopVideoPlayback();
        mSkipVideoToast.show();
        mLoopSurfaceFrameLayout.setVisibility(View.GONE);
        mLoopSurfaceView.setVisibility(View.GONE);
        mProgressLinearLayout.setVisibility(View.GONE);
        mButtonLinearLayout.setVisibility(View.GONE);
        mPlaySurfaceView.setVisibility(View.VISIBLE);
        MovieInfo mi = mMovieInfoArray[iMovie];
        mPlayVideoManager.playVideo(this, new File(mPlayMovieDir, mi.getName()), false);
    }

    /**
     * During review, true means the recorded file fills the large surface and the source movie
     * runs in the small overlay; false means the opposite.
     */
    private boolean mMediaFileRecordedPlayingInFullScreen = false;
    /**
     * True from the end of a recording until the dialog's Next or Retake runs. While set, touches
     * on the preview and play surfaces go to the long-press detector, and overlay touches swap the
     * review videos. Because the flag stays set when the dialog is dismissed without a choice, a
     * long press can reopen it.
     */
    private boolean mIsRecorded = false;

    /**
     * Recording phase: shows the small overlay, progress bar and buttons over the camera preview,
     * hides the large surface, and plays the movie in the overlay with the last argument true,
     * unlike watchVideo.
     */
    private void loopVideo(int iMovie) {
        Log.d(TAG, "Loop " + iMovie + " Video");
        mVideoMode = VideoMode.LOOP;
        mLoopPlayVideoManager.stopVideoPlayback();
        mEnlargeToast.show();
        mLoopSurfaceFrameLayout.setVisibility(View.VISIBLE);
        mLoopSurfaceView.setVisibility(View.VISIBLE);
        mProgressLinearLayout.setVisibility(View.VISIBLE);
        mButtonLinearLayout.setVisibility(View.VISIBLE);
        mPlaySurfaceView.setVisibility(View.GONE);
        MovieInfo mi = mMovieInfoArray[iMovie];
        mLoopPlayVideoManager.playVideo(this, new File(mPlayMovieDir, mi.getName()), true);
    }

    /**
     * swap is false when called from the dialog and true when called from an overlay touch.
     * Example: Review puts the recorded file large; a touch on the overlay swaps the movie large;
     * a second touch swaps back. Both players are stopped before restarting, so each surface gets
     * exactly one new file. mMediaFileRecordedArray[miMovie] must hold the recorded file, which
     * endOfRecordVideo provides.
     */
    private void reviewVideo(boolean swap) {
        Log.d(TAG, "reviewVideo: swap? " + swap);
        mSwapToast.show();
        mPopupToast.show();
        mVideoMode = VideoMode.REVIEW;
        if (!swap) {
            mMediaFileRecordedPlayingInFullScreen = true;
        } else {
            mMediaFileRecordedPlayingInFullScreen = !mMediaFileRecordedPlayingInFullScreen;
        }
        mLoopSurfaceFrameLayout.setVisibility(View.VISIBLE);
        mLoopSurfaceView.setVisibility(View.VISIBLE);
        mProgressLinearLayout.setVisibility(View.GONE);
        mButtonLinearLayout.setVisibility(View.GONE);
        mPlaySurfaceView.setVisibility(View.VISIBLE);
        mPlayVideoManager.stopVideoPlayback();
        mLoopPlayVideoManager.stopVideoPlayback();
        MovieInfo mi = mMovieInfoArray[miMovie];
        File playMovie = new File(mPlayMovieDir, mi.getName());
        File recordedMovie = mMediaFileRecordedArray[miMovie];
        if (mMediaFileRecordedPlayingInFullScreen) {
            mPlayVideoManager.playVideo(this, recordedMovie, true);
            mLoopPlayVideoManager.playVideo(this, playMovie, true);
        } else {
            mLoopPlayVideoManager.playVideo(this, recordedMovie, true);
            mPlayVideoManager.playVideo(this, playMovie, true);
        }
    }

    /**
     * Returns RESULT_OK with the same four IDs under VIDEO_STR whatever was recorded. setResult
     * must come before onBackPressed, which finishes the activity by default, so the result
     * reaches the caller.
     */
    private void theEnd() {
        Log.d(TAG, "Unity.onClick");
        Intent data = new Intent();
        // put selected Video IDs
        String[] videoIds = { "1", "2", "3", "4" };
        data.putExtra(VIDEO_STR, videoIds);
        setResult(RESULT_OK, data);
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Each extra falls back to its default when absent. getUrl yields null for a malformed
        // address, and that null is stored as it is.
        mUserIdStr = getStr(intent, USER_ID_STR, DEFAULT_USER_ID_STR);
        Log.d(TAG, "User-ID: " + mUserIdStr);
        mNetPutUrl = getUrl(intent, NET_PUT_STR, DEFAULT_NET_PUT_URL_STR);
        mNetGetUrl = getUrl(intent, NET_GET_STR, DEFAULT_NET_GET_URL_STR);
        mGetMovieInfoUrl = getUrl(intent, GET_MOVIE_INFO_STR, DEFAULT_GET_MOVIE_INFO_URL_STR);
        String backupMovieDirStr = getStr(intent, GET_BACKUP_MOVIE_DIR_STR, DEFAULT_GET_BACKUP_MOVIE_DIR_URL_STR);
        String movieDirStr = getStr(intent, GET_PLAY_MOVIE_DIR_STR, DEFAULT_GET_PLAY_MOVIE_DIR_URL_STR);
        // A null directory is only logged. Later, new File(null, name) resolves the name against
        // the working directory, which is also the directory isInsideDir checks against when given
        // null.
        mBackupMovieDir = getDirUnderDownloads(backupMovieDirStr);
        if (mBackupMovieDir == null) {
            Log.d(TAG, "cannot set a directory for backup movies");
        }
        mPlayMovieDir = getDirUnderDownloads(movieDirStr);
        if (mPlayMovieDir == null) {
            Log.d(TAG, "cannot set a directory for movies");
        }
        // Per-activity preferences file. It must be loaded before any download completes, because
        // the download callback may fall back to these cached values.
        mSharedPreferences = getPreferences(Context.MODE_PRIVATE);
        initSharedPreferences();
        // Enabled in onResume and disabled in onPause. Its current orientation is passed to each
        // RecordVideoTask when recording starts.
        mDisplayOrientationListener = new DisplayOrientationEventListener(this);

        // Window features must be requested before setContentView, or Android throws. That is why
        // this comes before the preview is installed as content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mCameraSurfaceView = new SurfaceView(this);
        // create our CameraPreview view which will be where we display the feed
        mCameraPreview = new CameraPreview(this, mCameraSurfaceView);

        // set our CameraPreview view as the content of our activity
        setContentView(mCameraPreview);

        // Before a recording exists, touches on the camera preview return false and are not
        // consumed. Afterwards they go to gestureDetector, so a long press reopens the upload
        // dialog.
        mCameraPreview.getSurfaceView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mIsRecorded ? gestureDetector.onTouchEvent(event) : false;
            }
        });

        // inflate the overlay layout on top of the preview
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent, because addContentView supplies the layout params. The
        // overlay is layered over the camera preview, and activity-level findViewById calls below
        // find views inside it.
        mRootView = inflater.inflate(R.layout.own_camera, null);
        addContentView(mRootView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Added as a further content view of SQUARE_SIZE pixels, so the looping video floats above
        // both the preview and the inflated layout.
        mLoopSurfaceFrameLayout = new FrameLayout(this);
        addContentView(mLoopSurfaceFrameLayout, new FrameLayout.LayoutParams(SQUARE_SIZE, SQUARE_SIZE));
        mLoopSurfaceFrameLayout.setPadding(50, 50, 10, 10);

        mSurfaceFrameLayout = mRootView.findViewById(R.id.surface);
        mProgressLinearLayout = mRootView.findViewById(R.id.progress);
        mButtonLinearLayout = mRootView.findViewById(R.id.button);
        mSkipVideoToast = Toast.makeText(this, "touch to skip a video", Toast.LENGTH_LONG);
        mEnlargeToast = Toast.makeText(this, "touch small screen to enlarge it", Toast.LENGTH_LONG);
        mSwapToast = Toast.makeText(this, "touch small screen to swap videos", Toast.LENGTH_LONG);
        mPopupToast = Toast.makeText(this, "long press large screen to pop up dialog", Toast.LENGTH_LONG);
        mLoopSurfaceView = new SurfaceView(this);
        // Registering this activity makes surfaceCreated fire for this surface, which initialises
        // the loop player and may start the download.
        mLoopSurfaceView.getHolder().addCallback(this);
        mLoopSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean retVal = false;
                // Only ACTION_DOWN is handled. Other actions return false, so a single tap does
                // not trigger twice.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return retVal;
                }
                // Before recording, tapping the overlay goes back to full-screen viewing of the
                // same movie. After recording, it swaps the two review videos.
                if (!mIsRecorded) {
                    watchVideo(miMovie);
                } else {
                    reviewVideo(true);
                }
                return true;
            }
        });

        // Makes the video surface draw above the activity window and the camera preview, rather
        // than behind them.
        mLoopSurfaceView.setZOrderMediaOverlay(true);
        mLoopSurfaceView.setZOrderOnTop(true);

        mLoopSurfaceFrameLayout.addView(mLoopSurfaceView);

        // PlayVideoManager provides methods to play a video in a SurfaceView
        mLoopPlayVideoManager = new PlayVideoManager(mLoopSurfaceView);

        mPlaySurfaceView = mRootView.findViewById(R.id.surfaceview);
        mPlaySurfaceView.getHolder().addCallback(this);
        mPlaySurfaceView.setZOrderMediaOverlay(true);
        mPlaySurfaceView.setZOrderOnTop(true);
        mPlayVideoManager = new PlayVideoManager(mPlaySurfaceView);

        // Example: at miMovie == SHIFT (1), a tap skips to movie 2 and watches it. A tap while
        // watching movie 2 resets the progress bar and enters the loop phase. Once a recording
        // exists, taps go to gestureDetector instead.
        mPlaySurfaceView.setOnTouchListener(new SurfaceView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean retVal = false;
                if (mIsRecorded) {
                    retVal = gestureDetector.onTouchEvent(event);
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        retVal = true;
                        if (miMovie == SHIFT) {
                            ++miMovie;
                            watchVideo(miMovie);
                        } else {
                            mProgressBar.setProgress(0);
                            loopVideo(miMovie);
                        }
                    }
                }
                return retVal;
            }
        });

        // Example after watchVideo(SHIFT): the first completion finds mMovieWatched false,
        // advances miMovie from 1 to 2, watches movie 2 and sets the flag. The next completion
        // finds the flag set and switches to looping movie 2 with a reset progress bar.
        mPlayVideoManager.setOnCompletionListener(new PlayVideoManager.OnCompletionListener() {
            @Override
            public void onCompletion() {
                if (mMovieWatched) {
                    mProgressBar.setProgress(0);
                    loopVideo(miMovie);
                } else {
                    if (miMovie == SHIFT) {
                        ++miMovie;
                    }
                    watchVideo(miMovie);
                    mMovieWatched = true;
                }
            }
        });

        // The same bar shows download progress (passed to DownloadMovie.execute) and elapsed
        // recording time (driven by ProgressBarTask).
        mProgressBar = mRootView.findViewById(R.id.progress_bar);
        mProgressBar.setProgress(0);

        // Hidden until the download callback runs, so recording cannot start before
        // mMovieInfoArray and mVideoSize are set.
        mRecordImageButton = findViewById(R.id.record);
        mRecordImageButton.setImageResource(RECORD_ON);
        mRecordImageButton.setVisibility(View.GONE);
        mRecordImageButton.setPaddingRelative(10, 10, 10, 10);

        // get the buttons
        Button torchButton = findViewById(R.id.torch);
        torchButton.setVisibility(View.GONE);
        Button focusButton = findViewById(R.id.focus);
        focusButton.setVisibility(View.GONE);

        Button unityButton = findViewById(R.id.unity);
        unityButton.setVisibility(View.GONE);

        // set onClickListeners on buttons to report to a method

        mRecordImageButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecordClick(v);
            }
        });

        torchButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Torch.onClick");
            }
        });

        focusButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Focus.onClick");
            }
        });

        unityButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                theEnd();
            }
        });

        // Chooses defaultCameraId for onResume. It stays -1 when the API check is false or the
        // device reports no cameras.
        if (ApiHelper.API9_OR_ABOVE) {
            int numberOfCameras = Camera.getNumberOfCameras();
            CameraInfo cameraInfo = new CameraInfo();
            for (int cameraId = 0; cameraId < numberOfCameras; ++cameraId) {
                Camera.getCameraInfo(cameraId, cameraInfo);
                Log.d(TAG, "cameraId = " + cameraId);
                CameraHelper.listCameraInfo(cameraInfo);
                // If there are several back-facing cameras, the last one listed wins. When none
                // faces back, the first camera is used below.
                if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                    if (defaultCameraId != -1) {
                        Log.d(TAG, "two or more back facing cameras");
                    }
                    defaultCameraId = cameraId;
                }
            }
            if (defaultCameraId == -1 && numberOfCameras > 0) {
                defaultCameraId = 0;
            }
        }
    }

    private void download() {
        // Guards against a second download while one runs or once it has finished, e.g. when the
        // surfaces are created again: mDownloadMovie stays set from the first call on.
        if (mDownloadMovie != null) {
        	Log.d(TAG, "download: already called");
        } else {
            // A modal, non-cancelable dialog blocks input until onDownloadMovieTaskEnd cancels it.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle("Update Movie");
            mProgressDialog.setMessage("Please wait while downloading...");
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            // The downloader writes into the play directory and reports back through
            // onDownloadMovieTaskEnd. mDownloadMovie is set here before execute, which keeps the
            // guard above correct.
            mDownloadMovie = new DownloadMovie(this, mPlayMovieDir, mGetMovieInfoUrl, mNetGetUrl);
            mDownloadMovie.setOnDownloadMovieTaskEndListener(this);
            mDownloadMovie.execute(mProgressBar);
        }
    }

    // returns the directory under the public Downloads directory, creating it if needed; null on failure
    private File getDirUnderDownloads(String dirStr) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), dirStr);
        // An existing non-directory file at this path gives null, as does a failed mkdirs. mkdirs
        // also creates missing parents, so a nested default such as "MovieCam/PlayMovie/" works on
        // first run.
        if (dir.exists()) {
            Log.d(TAG, "|" + dir + "|: exists");
            if (!dir.isDirectory()) {
                Log.d(TAG, "|" + dir + "|: not a directory");
                dir = null;
            }
        } else {
            boolean retVal = dir.mkdirs();
            Log.d(TAG, "mkdirs: |" + dir + "|: " + retVal);
            if (!retVal) {
                dir = null;
            }
        }
        return dir;
    }

    private static String getStr(Intent intent, String name, String defaultStr) {
        String str = intent.getStringExtra(name);
        if (str == null) {
            Log.d(TAG, "|" + name + "|: not set: use default: |" + defaultStr + "|");
            str = defaultStr;
        }
        Log.d(TAG, "|" + name + "|: |" + str + "|");
        return str;
    }

    /**
     * Returns null and logs when the resolved string is not a valid URL. Callers pass that null on
     * unchanged.
     */
    private static URL getUrl(Intent intent, String name, String defaultUrlStr) {
        String urlStr = intent.getStringExtra(name);
        if (urlStr == null) {
            Log.d(TAG, "|" + name + "|: not set: use default: |" + defaultUrlStr + "|");
            urlStr = defaultUrlStr;
        }
        Log.d(TAG, "|" + name + "|: |" + urlStr + "|");
        URL url = null;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            Log.e(TAG, "|" + name + "|: MalformedURLException: |" + e.getMessage() + "|");
        }
        return url;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        mDisplayOrientationListener.enable();
        // The camera is opened on every resume because onPause releases it. It uses the id chosen
        // in onCreate.
        mCamera = Camera.open(defaultCameraId);
        if (ApiHelper.API16_OR_ABOVE) {
            mCameraPreview.loadMediaActionSound();
        }
        Log.d(TAG, "onResume: Camera: " + mCamera);
        CameraPreview.setCameraDisplayOrientation(this, defaultCameraId, mCamera);
        Parameters params = mCamera.getParameters();
        CameraHelper.listSupportedCameraParameters(params);
        Log.d(TAG, "onResume: focal length = " + params.getFocalLength());
        Log.d(TAG, "onResume: getFocusMode returns " + params.getFocusMode());
        Log.d(TAG, "onResume: getFlashMode returns " + params.getFlashMode());

        List<String> supportedModes = params.getSupportedFocusModes();
        // Continuous-video focus is set first, and continuous-picture overrides it when the API
        // level and device allow. On a device supporting both, the picture mode is what gets
        // applied.
        if (ApiHelper.API9_OR_ABOVE && CameraHelper.isSupported(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, supportedModes)) {
            params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        if (ApiHelper.API14_OR_ABOVE && CameraHelper.isSupported(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, supportedModes)) {
            params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        supportedModes = params.getSupportedFlashModes();
        // The torch is switched on whenever the camera supports it, with no user toggle.
        if (CameraHelper.isSupported(Parameters.FLASH_MODE_TORCH, supportedModes)) {
            params.setFlashMode(Parameters.FLASH_MODE_TORCH);
        }

        Log.d(TAG, "onResume: getFocusMode returns " + params.getFocusMode());
        Log.d(TAG, "onResume: getFlashMode returns " + params.getFlashMode());
        Log.d(TAG, "onResume: getPreviewFormat returns " + CameraHelper.IMAGE_FORMAT_STR.get(params.getPreviewFormat()));
        // All parameters go to the camera in one setParameters call, before the preview receives
        // the camera.
        params.setRecordingHint(true);
        mCamera.setParameters(params);
        mCameraPreview.setCamera(defaultCameraId, mCamera);

        if (mGLSurfaceView != null) {
            // use GLSurfaceView's onResume/onPause based on the activity's onResume/onPause
            mGLSurfaceView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDisplayOrientationListener.disable();

        if (mCamera != null) {
            // The preview drops its reference before release, so nothing in it keeps using a
            // released camera.
            mCameraPreview.setCamera(-1, null);
            if (ApiHelper.API5_OR_ABOVE) {
                mCamera.cancelAutoFocus();
            }
            if (ApiHelper.API16_OR_ABOVE) {
                mCamera.setAutoFocusMoveCallback(null);
            }
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
            if (ApiHelper.API16_OR_ABOVE) {
                mCameraPreview.releaseMediaActionSound();
            }
        }
        if (mGLSurfaceView != null) {
            // use GLSurfaceView's onResume/onPause based on the activity's onResume/onPause
            mGLSurfaceView.onPause();
        }
        // Both players are released on pause. When the surfaces are created again, surfaceCreated
        // re-initialises them, while mIsDownloaded keeps the download from running again.
        if (mPlayVideoManager != null) {
            mPlayVideoManager.releaseMediaPlayer();
        }
        if (mLoopPlayVideoManager != null) {
            mLoopPlayVideoManager.releaseMediaPlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayVideoManager != null) {
            mPlayVideoManager.releaseMediaPlayer();
        }
        if (mLoopPlayVideoManager != null) {
            mLoopPlayVideoManager.releaseMediaPlayer();
        }
    }

    /**
     * Reflects whether a RecordVideoTask is active. It chooses between the start and stop branches
     * of onRecordClick.
     */
    private boolean isRecording = false;
    private RecordVideoTask mRecordVideoTask = null;
    private ProgressBarTask mProgressBarTask = null;
    private ProgressBar mProgressBar = null;

    /**
     * Toggles recording. Starting creates a new RecordVideoTask and a ProgressBarTask sized by the
     * current movie's duration. The timer runs only between the task's start and stop callbacks.
     * Stopping, by hand or by timeout, ends in endOfRecordVideo with the file and its size.
     */
    private void onRecordClick(View v) {
        Log.d(TAG, "clicked");
        if (isRecording) {
            File mediaFile = mRecordVideoTask.stop();
            Log.d(TAG, "Stop by hand: |" + mediaFile + "|");
            isRecording = false;
            mProgressBar.setVisibility(View.GONE);
            int[] videoSize = mRecordVideoTask.getVideoSize();
            endOfRecordVideo(mediaFile, videoSize);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            mRecordVideoTask = new RecordVideoTask(mCameraPreview, mVideoSize);
            MovieInfo mi = mMovieInfoArray[miMovie];
            mProgressBarTask = new ProgressBarTask(mProgressBar, mi.getDuration());
            mProgressBarTask.setOnTimeoutListener(new ProgressBarTask.OnTimeoutListener() {
                @Override
                public void onTimeout() {
                    // The timeout path stops the recording itself and is the only path that
                    // notifies mOnMediaFileListener.
                    File mediaFile = mRecordVideoTask.stop();
                    if ((mediaFile != null) && (mOnMediaFileListener != null)) {
                        mOnMediaFileListener.onMediaFile(mediaFile);
                    }
                    Log.d(TAG, "Stop by timer: |" + mediaFile + "|");
                    isRecording = false;
                    mProgressBar.setVisibility(View.GONE);
                    int[] videoSize = mRecordVideoTask.getVideoSize();
                    endOfRecordVideo(mediaFile, videoSize);
                }
            });
            mRecordVideoTask.setOnRecordStartListener(new RecordVideoTask.OnRecordStartListener() {
                @Override
                public void onRecordStart() {
                    mRecordImageButton.setImageResource(RECORD_OFF);
                    mProgressBarTask.execute();
                }
            });
            mRecordVideoTask.setOnRecordStopListener(new RecordVideoTask.OnRecordStopListener() {
                @Override
                public void onRecordStop() {
                    mProgressBarTask.cancel(true);
                    mRecordImageButton.setImageResource(RECORD_ON);
                }
            });
            mRecordVideoTask.execute(mDisplayOrientationListener.getOrientation());
            // The flag is read from the task right after execute.
            isRecording = mRecordVideoTask.isRecording();
        }
    }

    /**
     * Only long presses are acted on. The listener shows a freshly built upload dialog, so its
     * button label reflects the current miMovie.
     */
    final GestureDetector gestureDetector = new GestureDetector(
        new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                Log.d(TAG, "Longpress detected");
                buildAlertDialog().show();
            }
        });

    /**
     * Parsed from the downloaded or cached size string in onDownloadMovieTaskEnd and passed to
     * every RecordVideoTask.
     */
    private int[] mVideoSize;
    
    /**
     * Matches by object identity, not equals, so only the exact File instance stored by
     * endOfRecordVideo is found. The search skips slot 0. It returns -1 for a null or unknown
     * file, for example one whose slot was already cleared by Retake.
     */
    private int getRecordedVideoIndex(File file) {
        if (file != null) {
            for (int i = 1; i < mMediaFileRecordedArray.length; ++i) {
                if (mMediaFileRecordedArray[i] == file) {
                    return i;
                }
            }
            Log.e(TAG, "deleteRecordedVideo: |" + file + "|: orphan");
        } else {
            Log.d(TAG, "deleteRecordedVideo: FATAL: file is null");
        }
        return -1;
    }
    
    private void deleteRecordedVideo(int iMovie) {
        // Accepts only indexes 1 through length-1, matching the slots that can hold recordings.
        // The slot is cleared even when File.delete fails, so a failed delete leaves the file on
        // disk but no longer tracked.
        if ((iMovie >= 1) && (iMovie < mMediaFileRecordedArray.length)) {
            File file = mMediaFileRecordedArray[iMovie];
            if (file == null) {
                Log.d(TAG, "deleteRecordedVideo: FATAL: file is null");
            } else {
                boolean retVal = file.delete();
                if (!retVal) {
                    Log.d(TAG, "deleteRecordedVideo: ERR: cannot delete |" + file + "|");
                }
                mMediaFileRecordedArray[iMovie] = null;
            }
        } else {
            Log.e(TAG, "FATAL: iMovie = " + iMovie + ": out of range");
        }
    }
    
    /**
     * Retake: discards the recorded file and returns to the loop phase of the same movie, so the
     * user can record again.
     */
    private void recordVideoCanceled() {
        mIsRecorded = false;
        deleteRecordedVideo(miMovie);
        loopVideo(miMovie);
    }

    // upload the recorded video, then move on to the next video or end
    private void recordVideoDone() {
        // upload reads the slot at miMovie, so it must run before the increment. Example with 4
        // movies: miMovie 3 uploads slot 3, becomes 4, and ends the session.
        mIsRecorded = false;
        upload(miMovie);
        ++miMovie;
        if (miMovie < mMovieInfoArray.length) {
            mMovieWatched = false;
            watchVideo(miMovie);
        } else {
            Log.d(TAG, "End of Tasks");
            theEnd();
        }
    }

    private AlertDialog buildAlertDialog() {
        // True when miMovie is the last index. For 4 movies, miMovie 3 gives "Done" and Next then
        // ends the session.
        final boolean endRecordFlag = (miMovie + 1) == mMovieInfoArray.length;
        final String nextStr = endRecordFlag ? "Done" : "Next";
        AlertDialog dialog = new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Upload")
            .setMessage("|" + nextStr + "|: upload a video" + (endRecordFlag ? "; it's the end of recording" : ", and continue recording next video") + "\n" +
                        "|Review|: review a recorded video\n" +
                        "|Retake|: start over recording a video\n")
            .setPositiveButton(nextStr,
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int whichButton) {
                                       recordVideoDone();
                                   }
                               }
                              )
            .setNeutralButton("Review",
                              new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int whichButton) {
                                      reviewVideo(false);
                                  }
                              }
                             )
            .setNegativeButton("Retake",
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int whichButton) {
                                       recordVideoCanceled();
                                   }
                               }
                              )
            .create();
        return dialog;
    }

    /**
     * Stores the file in the current movie's slot and sets mIsRecorded before the dialog opens, so
     * Review and the long-press path can find it. A null file is stored as it is and is only
     * reported later by upload.
     */
    private void endOfRecordVideo(File mediaFile, int[] videoSize) {
        Log.d(TAG, "End of Record " + miMovie + " Video");
        mLoopPlayVideoManager.stopVideoPlayback();
        mIsRecorded = true;
        mMediaFileRecordedSize= videoSize;
        mMediaFileRecordedArray[miMovie] = mediaFile;
        buildAlertDialog().show();
    }

    private DisplayOrientationEventListener mDisplayOrientationListener;
    
    /**
     * Dimensions reported by the finished RecordVideoTask for the latest recording.
     */
    private int mMediaFileRecordedSize[];

    private File mMediaFileRecorded = null;
    /**
     * One slot per movie, allocated by the download callback. A slot holds a recording from the
     * end of recording until its upload callback or a Retake deletes it.
     */
    private File mMediaFileRecordedArray[] = null;

    /**
     * Public keys are the intent extra names a caller uses to override the private defaults below.
     * The directory defaults are relative to the public Downloads directory.
     */
    public static final String VIDEO_STR = "Video";
    public static final String USER_ID_STR = "user_id";
    private static final String DEFAULT_USER_ID_STR = "0";
    public static final String NET_PUT_STR = "Net Put";
    private static final String DEFAULT_NET_PUT_URL_STR = "http://movie-service.example/unity/net_put.php";
    public static final String NET_GET_STR = "Net Get";
    private static final String DEFAULT_NET_GET_URL_STR = "http://movie-service.example/unity/net_get.php";
    public static final String GET_MOVIE_INFO_STR = "Get Movie Info";
    private static final String DEFAULT_GET_MOVIE_INFO_URL_STR = "http://movie-service.example/unity/get_movie_info.php";
    public static final String GET_PLAY_MOVIE_DIR_STR = "Get Play Movie Dir Info";
    private static final String DEFAULT_GET_PLAY_MOVIE_DIR_URL_STR = "MovieCam/PlayMovie/";
    public static final String GET_BACKUP_MOVIE_DIR_STR = "Get Backup Movie Dir Info";
    private static final String DEFAULT_GET_BACKUP_MOVIE_DIR_URL_STR = "MovieCam/BackupMovie/";
    private static final String DEFAULT_GET_DRAWABLE_DIR_URL_STR = "MovieCam/Drawable/";
    private String mUserIdStr = null;
    private URL mNetPutUrl = null;
    private URL mNetGetUrl = null;
    private URL mGetMovieInfoUrl = null;
    /**
     * Non-null from the first download call on, which is what the guard in download relies on.
     */
    private DownloadMovie mDownloadMovie = null;
    private File mBackupMovieDir = null;
    private File mPlayMovieDir = null;

    private ProgressDialog mProgressDialog = null;

    /**
     * Null until the download callback. Each playback method and the recording code index it with
     * miMovie.
     */
    private MovieInfo mMovieInfoArray[] = null;

    /**
     * Starts an asynchronous upload of the recording in slot iMovie, with request headers from
     * HeaderInfo. When it ends, the callback finds the slot again from the returned File and
     * deletes that recording. Only a null slot is rejected here.
     */
    private void upload(int iMovie) {
        File mediaFile = mMediaFileRecordedArray[iMovie];

        if (mediaFile == null) {
            Log.d(TAG, "ERR: mediaFile is null");
        } else {
            NetPutTask netPutTask = new NetPutTask(mUserIdStr, mNetPutUrl, iMovie, mediaFile);
            netPutTask.setOnNetPutTaskEndListener(new NetPutTask.OnNetPutTaskEndListener() {
                @Override
                public void onNetPutTaskEnd(String receivedStr, File file) {
                    Log.d(TAG, "NetPutTask.OnNetPutTaskEndListener.onNetPutTaskEnd: " + "Received Data: |" + receivedStr + "|");
                    int iMovie = getRecordedVideoIndex(file);
                    Log.d(TAG, "NetPutTask.OnNetPutTaskEndListener.onNetPutTaskEnd: iMovie = " + iMovie + ": uploaded onto |" + receivedStr + "|");
                    deleteRecordedVideo(iMovie);
                }
            });
            netPutTask.execute(HeaderInfo.getHeaders(OwnCamera.this));
        }
    }

    @Override
    public void onDownloadMovieTaskEnd(String movieInfoStr, MovieInfo[] movieInfoArray, boolean isUpdateArray[], String previewSizeStr, String videoSizeStr) {
        Log.d(TAG, "onDownloadMovieTaskEnd");
        Log.d(TAG, "onDownloadMovieTaskEnd: |" + movieInfoStr + "|");
        mIsDownloaded = true;
        int previewSize[] = null;

        if (movieInfoStr == null) {
            // use values from Shared Preferences
            mMovieInfoArray = MovieInfo.parseStr(mMovieInfoStr);
            previewSize = MovieInfo.parseSizeStr(mPreviewSizeStr);
            mVideoSize = MovieInfo.parseSizeStr(mVideoSizeStr);
        } else {
            // use downloaded values
            mMovieInfoStr = movieInfoStr;
            mMovieInfoArray = movieInfoArray;
            previewSize = MovieInfo.parseSizeStr(previewSizeStr);
            mVideoSize = MovieInfo.parseSizeStr(videoSizeStr);
            backup(movieInfoStr, movieInfoArray, isUpdateArray, previewSizeStr, videoSizeStr);
        }
        // A size string that could not be parsed leaves the preview at its current size.
        if (previewSize != null) {
            mCameraPreview.setPreviewSize(previewSize);
        }
        if (mMovieInfoArray != null) {
            Log.d(TAG, "onDownloadMovieTaskEnd: # of movies download = " + mMovieInfoArray.length);
            for (int i = 0; i < mMovieInfoArray.length; ++i) {
            	Log.d(TAG, "movie[" + i + "]");
                mMovieInfoArray[i].print("\t");
            }
            // Rebuilt whenever a movie list exists, so the recording slots always match
            // mMovieInfoArray in length.
            mMediaFileRecordedArray = new File[mMovieInfoArray.length];
            for (int i = 0; i < mMediaFileRecordedArray.length; ++i) {
                mMediaFileRecordedArray[i] = null;
            }
        }

        // Closes the blocking dialog and reveals the record button now that movie info and the
        // video size are known.
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
        mRecordImageButton.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        if (mMovieInfoArray != null) {
            watchVideo(SHIFT);
        } else {
            theEnd();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged called");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed called");
    }

    /**
     * Set when each surface is first created. download runs only once both are true and no
     * download has finished.
     */
    boolean mIsPlaySurfaceReady = false;
    boolean mIsLoopSurfaceReady = false;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated called");
        Log.d(TAG, "surfaceCreated: holder: |" + holder + "|");
        Log.d(TAG, "surfaceCreated: mPlaySurfaceView.getHolder(): |" + mPlaySurfaceView.getHolder() + "|");
        Log.d(TAG, "surfaceCreated: mLoopSurfaceView.getHolder(): |" + mLoopSurfaceView.getHolder() + "|");
        Log.d(TAG, "surfaceCreated: mPlaySurfaceView.getHolder() is holder? " + (mPlaySurfaceView.getHolder() == holder));
        Log.d(TAG, "surfaceCreated: mLoopSurfaceView.getHolder() is holder? " + (mLoopSurfaceView.getHolder() == holder));
        // Both surfaces register this activity as their callback, so the holder tells them apart.
        // Each manager's media player is initialised only once its surface exists. The download
        // starts only once both surfaces are ready, whichever comes first, because their players
        // are used on completion.
        if (mPlaySurfaceView.getHolder() == holder) {
            mPlayVideoManager.initMediaPlayer();
            mIsPlaySurfaceReady = true;
            // Example: the play surface arrives first and only sets its flag. When the loop
            // surface arrives, both flags are true and the download starts.
            if (mIsLoopSurfaceReady && !mIsDownloaded) {
                download();
            }
        } else if (mLoopSurfaceView.getHolder() == holder) {
            mLoopPlayVideoManager.initMediaPlayer();
            mIsLoopSurfaceReady = true;
            if (mIsPlaySurfaceReady && !mIsDownloaded) {
                download();
            }
        }
    }

    /**
     * Stays -1 until onCreate finds a camera. onResume passes it to Camera.open and the preview.
     */
    int defaultCameraId = -1;

    /**
     * Surface that shows the camera feed inside mCameraPreview.
     */
    private SurfaceView mCameraSurfaceView = null;

    /**
     * Inflated overlay holding the play surface, progress bar and buttons. It is layered above the
     * camera preview.
     */
    private View mRootView = null;
}
