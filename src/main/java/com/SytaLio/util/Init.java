/*
 * Runs a full-screen activity that fetches movie data, keeps a backup of it, and plays the first
 * movie on a SurfaceView. onCreate reads a user id, three service URLs and two directory names
 * from the launching Intent, using defaults when an extra is absent. It then prepares the
 * directories under the public Downloads folder, loads saved strings from preferences and inflates
 * the layout. When the surface is created, surfaceCreated readies the player and starts
 * DownloadMovie. The download's end callback chooses fresh or saved movie info, writes the backup,
 * and plays entry 0. A touch on the surface or the end of playback finishes the activity with a
 * result Intent of video ids.
 */
package com.SytaLio.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.SytaLio.camera.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Receives surface callbacks for the playback view and the download-end callback, so it is both
 * SurfaceHolder.Callback and the DownloadMovie listener.
 */
public class Init extends Activity implements SurfaceHolder.Callback, DownloadMovie.OnDownloadMovieTaskEndListener {
	private static final String TAG = "Init";

	private static final int SQUARE_SIZE = 200;

	private LinearLayout mProgressLinearLayout = null;
	private LinearLayout mButtonLinearLayout = null;
	private PlayVideoManager mPlayVideoManager = null;

	private SurfaceView mPlaySurfaceView = null;
	private Toast mSkipVideoToast = null;

	private boolean mMediaFileRecordedPlayingInFullScreen = false;
	private boolean mIsRecorded = false;

	private File mMediaFileRecorded = null;
	private int[] mMediaFileRecordedSize;

	private ProgressBar mProgressBar = null;
	/**
	 * Set once the download callback has run, so that a later surfaceCreated only reinitialises
	 * the player and does not start another download.
	 */
	private boolean mIsDownloaded = false;

	private String mUserIdStr = null;
	private URL mNetPutUrl = null;
	private URL mNetGetUrl = null;
	private URL mGetMovieInfoUrl = null;

	private DownloadMovie mDownloadMovie = null;

	/**
	 * Fallbacks used by getStr and getUrl when the launching Intent lacks the matching extra.
	 */
	private final static String DEFAULT_USER_ID_STR = "0";
	private final static String DEFAULT_NET_PUT_URL_STR =
			"https://service.example/unity/net_put.php";
	private final static String DEFAULT_NET_GET_URL_STR =
			"https://service.example/unity/net_get.php";
	private final static String DEFAULT_GET_MOVIE_INFO_URL_STR =
			"https://service.example/unity/get_movie_info.php";

	/**
	 * Intent extra keys read in onCreate; the directory keys hold paths relative to the public
	 * Downloads directory.
	 */
	public static final String USER_ID_STR = "user_id";
	public static final String NET_PUT_STR = "Net Put";
	public static final String NET_GET_STR = "Net Get";
	public static final String GET_MOVIE_INFO_STR = "Get Movie Info";
	public static final String GET_BACKUP_MOVIE_DIR_STR =
			"Get Backup Movie Dir Info";
	public static final String GET_PLAY_MOVIE_DIR_STR =
			"Get Play Movie Dir Info";

	private File mBackupMovieDir = null;
	private File mPlayMovieDir = null;

	/**
	 * Extra key under which theEnd returns its array of video id strings.
	 */
	public static final String VIDEO_STR = "Video";

	/**
	 * Relative paths that getDirUnderDownloads resolves against the public Downloads directory.
	 */
	private final static String DEFAULT_GET_BACKUP_MOVIE_DIR_URL_STR =
			"SytaLio/BackupMovie/";
	private final static String DEFAULT_GET_DRAWABLE_DIR_URL_STR =
			"SytaLio/Drawable/";
	private final static String DEFAULT_GET_PLAY_MOVIE_DIR_URL_STR =
			"SytaLio/PlayMovie/";

	private ProgressDialog mProgressDialog = null;

	/**
	 * Stays null until onDownloadMovieTaskEnd assigns it, and watchVideo returns early while it is
	 * null.
	 */
	private MovieInfo[] mMovieInfoArray = null;

	private ProgressBarTask mProgressBarTask = null;

	/**
	 * Preference keys: backup writes all three and initSharedPreferences reads them back on the
	 * next start.
	 */
	private final static String SHARED_PREFERENCES__MOVIE_INFO_STR =
			"MOVIE_INFO_STR";
	private final static String SHARED_PREFERENCES__PREVIEW_SIZE_STR =
			"PREVIEW_SIZE_STR";
	private final static String SHARED_PREFERENCES__VIDEO_SIZE_STR =
	"VIDEO_SIZE_STR";

	private SharedPreferences mSharedPreferences;

	/**
	 * Saved movie-info string from preferences, replaced by the fresh string when a download
	 * returns one.
	 */
	private String mMovieInfoStr;

	private String mPreviewSizeStr;
	/**
	 * Holds {width, height} from parseSizeStr, or null when the saved or fresh size string is
	 * missing or malformed.
	 */
	private int mVideoSize[];

	private String mVideoSizeStr;

	/**
	 * Plays entry videoIdx of mMovieInfoArray from mPlayMovieDir. It hides the progress and button
	 * views, shows the surface, and pops the skip hint. videoIdx must lie inside the array; the
	 * only call in this class passes 0.
	 */
	private void watchVideo(int videoIdx) {

		Log.d(TAG, "watchVideo: Watch " + videoIdx + " Video");

		if (mMovieInfoArray == null) {
			Log.d(TAG, "watchVideo: mMovieInfoArray is null");
			return;
		}

		MovieInfo movieInfo = mMovieInfoArray[videoIdx];
		File movieFile = new File(mPlayMovieDir, movieInfo.getName());

		// A name such as "../x" canonicalises to a path outside mPlayMovieDir and fails the prefix
		// test, so nothing is played and the views stay as they were.
		if (! isInsideDir(mPlayMovieDir, movieFile)) {
			Log.d(TAG, "watchVideo: |" + movieFile + "|: not in |"
					+ mPlayMovieDir + "|");
			return;
		}

		mPlayVideoManager.stopVideoPlayback();
		mSkipVideoToast.show();

		mProgressLinearLayout.setVisibility(LinearLayout.GONE);
		mButtonLinearLayout.setVisibility(LinearLayout.GONE);
		mPlaySurfaceView.setVisibility(SurfaceView.VISIBLE);

		mPlayVideoManager.playVideo(this, movieFile, false);
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the test.
	 * Appending the separator stops a sibling such as /d/PlayMovieX from passing as inside
	 * /d/PlayMovie. The directory itself also fails, because "/d/PlayMovie" does not start with
	 * "/d/PlayMovie/". Any IOException gives false.
	 */
	private static boolean isInsideDir(File inDir, File inFile) {
		try {
			String dirPath =
					(inDir == null ? new File("") : inDir).getCanonicalPath();
			if (! dirPath.endsWith(File.separator)) {
				dirPath += File.separator;
			}
			return inFile.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			Log.e(TAG, "isInsideDir: |" + inFile + "|: IOException: |"
					+ e.getMessage() + "|");
			return false;
		}
	}

	/**
	 * setResult must come before onBackPressed, whose default finish delivers the result to the
	 * caller. The ids "1" to "4" are fixed here and do not depend on what was downloaded or
	 * played.
	 */
	private void theEnd() {
        Log.d(TAG, "Unity.onClick");

		Intent data = new Intent();
		String videoIds[] = {"1", "2", "3", "4"};
		data.putExtra(VIDEO_STR, videoIds);
		setResult(RESULT_OK, data);

		onBackPressed();
    }

	/**
	 * Loads the three saved strings, each of which stays null if it was never saved. Resetting
	 * them first means that a ClassCastException, raised when a key holds another type, leaves
	 * that key and the later keys null.
	 */
	private void initSharedPreferences() {

		mMovieInfoStr = null;
		mPreviewSizeStr = null;
		mVideoSizeStr = null;

		try {

			mMovieInfoStr =
					mSharedPreferences.getString(SHARED_PREFERENCES__MOVIE_INFO_STR,
							null);
			Log.d(TAG, "mMovieInfoStr: |" + mMovieInfoStr + "|");

			mPreviewSizeStr =
					mSharedPreferences.getString(SHARED_PREFERENCES__PREVIEW_SIZE_STR,
							null);
			Log.d(TAG, "mPreviewSizeStr: |" + mPreviewSizeStr + "|");

			mVideoSizeStr =
					mSharedPreferences.getString(SHARED_PREFERENCES__VIDEO_SIZE_STR,
                            null);
            Log.d(TAG, "mVideoSizeStr: |" + mVideoSizeStr + "|");

		} catch (ClassCastException e) {

			Log.e(
					TAG,
					"SharedPreferences.getString(|"
							+ SHARED_PREFERENCES__MOVIE_INFO_STR
							+ "|): ClassCastException: |" + e.getMessage() + "|");

		}

	}

	/**
	 * Persists the download result and copies each movie flagged in inIsUpdateArray from the play
	 * directory to the backup directory, overwriting any existing file of that name.
	 * inIsUpdateArray must be at least as long as inMovieInfoArray. The preferences go out through
	 * apply(), which writes asynchronously, before any copy starts.
	 */
	private void backup(String inMovieInfoStr, MovieInfo[] inMovieInfoArray,
						boolean[] inIsUpdateArray, String inPreviewSizeStr,
						String inVideoSizeStr) {

		SharedPreferences.Editor sharedPreferencesEditor =
				mSharedPreferences.edit();

		sharedPreferencesEditor.putString(SHARED_PREFERENCES__MOVIE_INFO_STR,
				inMovieInfoStr);

		sharedPreferencesEditor.putString(SHARED_PREFERENCES__PREVIEW_SIZE_STR,
				inPreviewSizeStr);

		sharedPreferencesEditor.putString(SHARED_PREFERENCES__VIDEO_SIZE_STR,
                inVideoSizeStr);

		sharedPreferencesEditor.apply();

		// Copy every updated movie from the play directory into the backup directory
		for (int i = 0; i < inMovieInfoArray.length; ++i) {
			if (inIsUpdateArray[i]) {
				String currentMovieNameStr = inMovieInfoArray[i].getName();

				File playMovieFile =
						new File(mPlayMovieDir, currentMovieNameStr);
				File backupMovieFile =
                        new File(mBackupMovieDir, currentMovieNameStr);

				// Both paths are checked, so an entry named like "../x" neither reads nor writes
				// outside the two directories. Such an entry is skipped and the later entries are
				// still copied.
				if (! isInsideDir(mPlayMovieDir, playMovieFile)
						|| ! isInsideDir(mBackupMovieDir, backupMovieFile)) {
					Log.e(TAG, "backup: |" + currentMovieNameStr
							+ "|: not a file name in the movie directories");
					continue;
				}

                try {
                    BufferedInputStream bufferedInputStream =
							new BufferedInputStream(new FileInputStream(
									playMovieFile));
                    BufferedOutputStream bufferedOutputStream =
							new BufferedOutputStream(new FileOutputStream(
									backupMovieFile));
                    final int bufferSize = 8192;
                    byte buffer[] = new byte[bufferSize];
                    long bytesRead = 0L;

                    // read returns -1 at end of file; each chunk of up to 8192 bytes is written
                    // exactly as long as it was read.
                    while (true) {
                        int bytesReadThisTime =
								bufferedInputStream.read(buffer, 0,
										buffer.length);
                        if (bytesReadThisTime < 0) {
                            break;
                        }
                        bytesRead += bytesReadThisTime;
                        bufferedOutputStream.write(buffer, 0,
                                bytesReadThisTime);
                    }
                    bufferedInputStream.close();
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "backup: |" + playMovieFile + "| -> |"
							+ backupMovieFile + "|: IOException: |"
							+ e.getMessage() + "|");
                }
			}
		}

	}

	/**
	 * Reads all configuration before building the window, and requestWindowFeature is called
	 * before addContentView, as Android requires.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

		mUserIdStr = getStr(intent, USER_ID_STR, DEFAULT_USER_ID_STR);
		Log.d(TAG, "User-ID: " + mUserIdStr);

		// A malformed URL, whether it came from the Intent or from a default, leaves that field
		// null; DownloadMovie then receives the null.
		mNetPutUrl = getUrl(intent, NET_PUT_STR, DEFAULT_NET_PUT_URL_STR);
		mNetGetUrl = getUrl(intent, NET_GET_STR, DEFAULT_NET_GET_URL_STR);
		mGetMovieInfoUrl =
				getUrl(intent, GET_MOVIE_INFO_STR,
						DEFAULT_GET_MOVIE_INFO_URL_STR);

		String backupMovieDirStr =
				getStr(intent, GET_BACKUP_MOVIE_DIR_STR,
						DEFAULT_GET_BACKUP_MOVIE_DIR_URL_STR);
		String playMovieDirStr =
				getStr(intent, GET_PLAY_MOVIE_DIR_STR,
						DEFAULT_GET_PLAY_MOVIE_DIR_URL_STR);

		// A directory that cannot be set up is only logged, and later code receives null.
		mBackupMovieDir = getDirUnderDownloads(backupMovieDirStr);
		if (mBackupMovieDir == null) {
			Log.d(TAG, "cannot set a directory for backup movies");
		}
		mPlayMovieDir = getDirUnderDownloads(playMovieDirStr);
		if (mPlayMovieDir == null) {
			Log.d(TAG, "cannot set a directory for movies");
		}

		// getPreferences keys its file by this activity class, so only this activity reads back
		// what backup saved.
		mSharedPreferences = this.getPreferences(MODE_PRIVATE);

		initSharedPreferences();

		requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
        		| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LayoutInflater inflater = LayoutInflater.from(this);

		View v =
				inflater.inflate(R.layout.own_camera, null);
		addContentView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		mProgressLinearLayout = v.findViewById(R.id.progress);
		mButtonLinearLayout = v.findViewById(R.id.button);
		mSkipVideoToast = Toast.makeText(this, "touch to skip a video",
				Toast.LENGTH_LONG);
		mPlaySurfaceView = v.findViewById(R.id.surfaceview);

		// Player setup and the download wait for surfaceCreated, which this registration triggers.
		mPlaySurfaceView.getHolder().addCallback(this);
		// Places the video surface above the rest of the window, including the progress views.
		mPlaySurfaceView.setZOrderMediaOverlay(true);
		mPlaySurfaceView.setZOrderOnTop(true);

		mPlayVideoManager = new PlayVideoManager(mPlaySurfaceView);

		// Any touch, as the toast invites, ends the activity at once rather than skipping to
		// another movie.
		mPlaySurfaceView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				theEnd();
				return true;
			}
		});

		// Completion ends the activity too, so no movie after entry 0 is started here.
		mPlayVideoManager
				.setOnCompletionListener(new PlayVideoManager.OnCompletionListener() {

					@Override
					public void onCompletion() {
						theEnd();
					}
				});

		mProgressBar = v.findViewById(R.id.progress_bar);
		mProgressBar.setProgress(0);

		// Only the progress views show while the download runs.
		mButtonLinearLayout.setVisibility(LinearLayout.GONE);

    }

	/**
	 * Starts DownloadMovie once: mDownloadMovie is set while it runs and after it has ended. The
	 * dialog cannot be cancelled and is closed in onDownloadMovieTaskEnd.
	 */
	private void download() {

		if (mDownloadMovie != null) {
			Log.d(TAG, "download: already called");
			return;
		}

		mProgressDialog = new ProgressDialog(this);

		mProgressDialog.setTitle("Update Movie");
		mProgressDialog.setMessage("Please wait while downloading...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		// The directory and URLs may be null if onCreate could not set them. The progress bar is
		// passed as the task argument.
		mDownloadMovie =
				new DownloadMovie(this, mPlayMovieDir, mGetMovieInfoUrl,
						mNetGetUrl);
		mDownloadMovie.setOnDownloadMovieTaskEndListener(this);
		mDownloadMovie.execute(mProgressBar);

	}

	/**
	 * Returns <Downloads>/inDirStr, creating it and any missing parents. It returns null when a
	 * non-directory file already has that path or when mkdirs fails.
	 */
	private File getDirUnderDownloads(String inDirStr) {

		File dir =
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
						inDirStr);

		if (dir.exists()) {

			Log.d(TAG, "|" + dir + "|: exists");

			if (! dir.isDirectory()) {
				Log.d(TAG, "|" + dir + "|: not a directory");
				dir = null;
			}

		} else {
			boolean result = dir.mkdirs();
			Log.d(TAG, "mkdirs: |" + dir + "|: " + result);

			if (! result) {
				dir = null;
			}
		}

		return dir;
	}

	/**
	 * Returns the String extra, or defaultStr only when the extra is absent; an empty string is
	 * returned as given.
	 */
	private static String getStr(Intent inIntent, String inStrInIntent,
			String defaultStr) {

		String valueStr = inIntent.getStringExtra(inStrInIntent);

		if (valueStr == null) {
			Log.d(TAG, "|" + inStrInIntent + "|: not set" +
					": use default: |" + defaultStr + "|");
			valueStr = defaultStr;
		}

		Log.d(TAG, "|" + inStrInIntent + "|: |" +
				valueStr + "|");
		return valueStr;
	}

	/**
	 * Applies the same fallback as getStr, then parses. A malformed string yields null instead of
	 * an exception.
	 */
	private static URL getUrl(Intent inIntent, String inStrInIntent,
			String defaultUrlStr) {

		String urlStr = inIntent.getStringExtra(inStrInIntent);

		if (urlStr == null) {
			Log.d(TAG, "|" + inStrInIntent + "|: not set" +
					": use default: |" + defaultUrlStr + "|");
			urlStr = defaultUrlStr;
		}

		Log.d(TAG, "|" + inStrInIntent + "|: |" +
				urlStr + "|");

		URL url = null;

		try {

			url = new URL(urlStr);

		} catch (MalformedURLException e) {
			Log.e(TAG, "|" + inStrInIntent + "|: MalformedURLException: |" +
					e.getMessage() + "|");
		}

		return url;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}

	/**
	 * Releases the player whenever the activity leaves the foreground; surfaceCreated calls
	 * initMediaPlayer again when a surface is next created.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mPlayVideoManager != null) {
			mPlayVideoManager.releaseMediaPlayer();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPlayVideoManager != null) {
			mPlayVideoManager.releaseMediaPlayer();
		}
	}

	/**
	 * Closes the dialog, hides the progress bar and marks the download done. With a null
	 * inMovieInfoStr the saved strings are parsed instead; otherwise the fresh values are kept and
	 * backed up. A movie list leads to playing entry 0, and no list ends the activity.
	 */
	@Override
	public void onDownloadMovieTaskEnd(String inMovieInfoStr,
			MovieInfo[] inMovieInfoArray, boolean[] inIsUpdateArray,
			String inPreviewSizeStr, String inVideoSizeStr) {

		Log.d(TAG, "onDownloadMovieTaskEnd");
		Log.d(TAG, "onDownloadMovieTaskEnd: |" + inMovieInfoStr + "|");

		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}

		mProgressBar.setVisibility(View.GONE);

		mIsDownloaded = true;

		// No fresh movie info: fall back to the values saved in the preferences
		if (inMovieInfoStr == null) {

			// parseStr returns null for a null string or for any malformed entry, which sends
			// control to theEnd below.
			mMovieInfoArray = MovieInfo.parseStr(mMovieInfoStr);
			MovieInfo.parseSizeStr(mPreviewSizeStr);
			mVideoSize = MovieInfo.parseSizeStr(mVideoSizeStr);

		} else {

			// Keeps the in-memory copy matching what backup is about to write to preferences.
			mMovieInfoStr = inMovieInfoStr;

			mMovieInfoArray = inMovieInfoArray;
			MovieInfo.parseSizeStr(inPreviewSizeStr);
			mVideoSize = MovieInfo.parseSizeStr(inVideoSizeStr);

			backup(inMovieInfoStr, inMovieInfoArray, inIsUpdateArray,
					inPreviewSizeStr, inVideoSizeStr);

		}

		if (mMovieInfoArray != null) {
			for (int i = 0; i < mMovieInfoArray.length; ++i) {
				Log.d(TAG, "movie[" + i + "]");
				mMovieInfoArray[i].print("\t");
			}
			watchVideo(0);
		} else {
			theEnd();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(TAG, "surfaceChanged called");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed called");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated called");

		Log.d(TAG, "surfaceCreated: holder: |" + holder + "|");
		Log.d(TAG, "surfaceCreated: mPlaySurfaceView.getHolder(): |" +
				mPlaySurfaceView.getHolder() + "|");
		Log.d(TAG, "surfaceCreated: mPlaySurfaceView.getHolder() is holder? " +
				(mPlaySurfaceView.getHolder() == holder));

		// Runs on every surface creation, so after onPause's release the player is readied again.
		// download's own guard and mIsDownloaded keep the task from starting twice.
		mPlayVideoManager.initMediaPlayer();

		if (! mIsDownloaded) {
			download();
		}
	}

}
