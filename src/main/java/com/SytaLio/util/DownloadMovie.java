package com.SytaLio.util;

import android.content.Context;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * {@code DownloadMovie} encapsulates the process of downloading movies.
 */
public class DownloadMovie
	implements GetMovieInfoTask.OnGetMovieInfoTaskEndListener, NetGetTask.OnNetGetTaskEndListener {
	/** TAG used in Log. */
	private static final String TAG = "DownloadMovie";
	
	/**
	 * {@code OnDownloadMovieTaskEndListener} listens
	 * DownloadMovie task ending.
	 */
	public interface OnDownloadMovieTaskEndListener {
		/**
		 * The callback that will run.
		 * @param movieInfoStr_	String that describe movies.
		 * @param movieInfoArray_	array of {@link MovieInfo} objects.
		 * @param isUpdateArray_	boolean array that indicates
		 * 							whether or not the corresponding movie
		 * 							has been updated.
		 * @param previewSizeStr_	the preview size.
		 * @param videoSizeStr_	the video size.
		 */
		void onDownloadMovieTaskEnd (
			String movieInfoStr_,
			MovieInfo[] movieInfoArray_,
			boolean[] isUpdateArray_,
			String previewSizeStr_, String videoSizeStr_
		);
	}
	/**
	 * {@link com.SytaLio.util.DownloadMovie.OnDownloadMovieTaskEndListener OnDownloadMovieTaskEndListener} object.
	 */
	OnDownloadMovieTaskEndListener mOnDownloadMovieTaskEndListener = null;
	
	/**
	 * Context.
	 */
	private final Context mContext;
	/**
	 * Movie directory.
	 */
	private final File mMovieDir;
	/**
	 * The URL of the script which returns the movie information upon request.
	 */
	private final URL mGetMovieInfoUrl;
	/**
	 * The URL of the script which returns the movie upon request.
	 */
	private final URL mNetGetUrl;
	
	/** {@code ProgressBar} object. */
	private ProgressBar mProgressBar = null;
	/** {@link MovieInfo} string. */
	private String mMovieInfoStr = null;
	
	/**
	 * Preview size.
	 */
	private String mPreviewSizeStr;
	/**
	 * Video size.
	 */
	private String mVideoSizeStr;
	
	/** Array of {@link MovieInfo} objects. */
	private MovieInfo[] mMovieInfoArray = null;
	/** Array of booleans that indicate whether or not the movie has been updated. */
	private boolean[] mIsUpdateArray = null;
	
	/** The number of downloaded movies. */
	private int mNumberOfDownloadedMovie = 0;
	/** The index in {@link #mMovieInfoArray} of the movie each running task downloads. */
	private final Map<NetGetTask, Integer> mMovieIndexMap = new HashMap<NetGetTask, Integer>();
	
	/**
	 * Constructs a {@code DownloadMovie} object.
	 * @param context_		the context.
	 * @param movieDir_		the movie directory.
	 * @param getMovieInfoUrl_	the URL that returns the movie information.
	 * @param netGetUrl_	the URL that returns the movies.
	 */
	public DownloadMovie(
		final Context context_,
		final File movieDir_, final URL getMovieInfoUrl_, final URL netGetUrl_
	)
	{
		mContext = context_;
		
		mMovieDir = movieDir_;
		mGetMovieInfoUrl = getMovieInfoUrl_;
		mNetGetUrl = netGetUrl_;
	}
	
	/**
	 * Sets {@link OnDownloadMovieTaskEndListener}.
	 * 
	 * @param listener_	an {@code OnDownloadMovieTaskEndListener} object.
	 */
	public void setOnDownloadMovieTaskEndListener(final OnDownloadMovieTaskEndListener listener_) {
		mOnDownloadMovieTaskEndListener = listener_;
	}
	
	/**
	 * Starts fetching the movie information and downloading the movies.
	 * @param progressBar_	the progress bar.
	 */
	public void execute(final ProgressBar progressBar_) {
		// Each call restarts the count at zero and drops the previous movie list.
		mProgressBar = progressBar_;
		
		mMovieInfoArray = null;
		mNumberOfDownloadedMovie = 0;
		GetMovieInfoTask getMovieInfoTask = new GetMovieInfoTask(
			mGetMovieInfoUrl
		);
		getMovieInfoTask.setOnGetMovieInfoTaskEndListener(this);
		getMovieInfoTask.execute(HeaderInfo.getHeaders(mContext));
	}
	
	@Override
	public void onGetMovieInfoTaskEnd(final String movieInfoStr, final String previewSizeStr, final String videoSizeStr) {
		Log.d(TAG, "onGetMovieInfoTaskEnd");
		Log.d(TAG, "onGetMovieInfoTaskEnd: movieInfoStr: |" + movieInfoStr + "|");
		
		mMovieInfoStr = movieInfoStr;
		// A failed request is reported as an all-null callback. A string that fails to parse is
		// reported the same way below.
		if (null == mMovieInfoStr) {
			Log.i(TAG, "movieInfoStr is null");
			if (null != mOnDownloadMovieTaskEndListener)
				mOnDownloadMovieTaskEndListener.onDownloadMovieTaskEnd(
					null,
					null,
					null,
					null, null
				);
		} else {
			mPreviewSizeStr = previewSizeStr;
			mVideoSizeStr = videoSizeStr;
			
			// check format
			mMovieInfoArray = MovieInfo.parseStr(mMovieInfoStr);
			if (null == mMovieInfoArray) {
				Log.i(TAG, "movieInfoStr: |" + movieInfoStr + "|: invalid");
				mMovieInfoStr = null;	// reset
				if (null != mOnDownloadMovieTaskEndListener)
					mOnDownloadMovieTaskEndListener.onDownloadMovieTaskEnd(
						null,
						null,
						null,
						null, null
					);
			} else {
				// One flag per movie. The listener fires when the count reaches the array length.
				// An empty list starts no task, so that count is never reached.
				mIsUpdateArray = new boolean[mMovieInfoArray.length];
				for (int i = 0; i < mMovieInfoArray.length; ++i) {
					Log.d(TAG, "movie[" + i + "]");
					MovieInfo mi = mMovieInfoArray[i];
					mi.print("\t");
					
					File movieFile = new File(mMovieDir, mi.getName());
					// Names that resolve outside mMovieDir, such as "../x", are skipped. They are
					// still counted, so the total can reach the array length.
					if (!isInsideMovieDir(movieFile)) {
						Log.i(TAG, "movie name: |" + mi.getName() + "|: outside the movie directory");
						countDownloadedMovie(i, false);
						continue;
					}
					// Each movie downloads in its own task, and each completion comes back through
					// onNetGetTaskEnd.
					NetGetTask netGetTask = new NetGetTask(mi.getName(), mNetGetUrl, movieFile, null);
					Log.d(TAG, "execute");
					netGetTask.setOnNetGetTaskEndListener(this);
					mMovieIndexMap.put(netGetTask, i);
					netGetTask.execute(HeaderInfo.getHeaders(mContext));
				}
			}
		}
	}
	@Override
	public void onNetGetTaskEnd(final NetGetTask netGetTask, final Integer statusCode) {
		Log.d(TAG, "onNetGetTaskEnd");
		Log.d(TAG, "onNetGetTaskEnd: |" + netGetTask + "|: statusCode = " + statusCode);
		// Only STATUS_CODE__RESET_CONTENT marks a movie as updated. Any other status counts the
		// movie as finished but not updated. The flag goes to the task's own movie, whatever the
		// order in which the tasks end.
		countDownloadedMovie(mMovieIndexMap.remove(netGetTask),
			statusCode == NetGetTask.STATUS_CODE__RESET_CONTENT);
	}
	
	/**
	 * Checks whether the file lies inside the movie directory.
	 * @param file	the file.
	 * @return		{@code true} if the file is inside the movie directory.
	 */
	private boolean isInsideMovieDir(final File file) {
		try {
			String base = mMovieDir.getCanonicalPath();
			// The trailing separator keeps a sibling from matching. Without it, base "/a/movies"
			// would accept "/a/movies2/x".
			if (!base.endsWith(File.separator))
				base += File.separator;
			// Canonical paths resolve ".." and symbolic links before the prefix test.
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			Log.d(TAG, "IOException: |" + e.getMessage() + "|");
			// A path that cannot be resolved is treated as outside the directory.
			return false;
		}
	}
	
	/**
	 * Records one finished movie and reports the progress.
	 * @param index		the movie's index in the movie list.
	 * @param isUpdate	whether or not the movie has been updated.
	 */
	private void countDownloadedMovie(final int index, final boolean isUpdate) {
		mIsUpdateArray[index] = isUpdate;
		
		++mNumberOfDownloadedMovie;
		
		// Example: 3 of 8 done gives 100.0 * 3 / 8 = 37.5, truncated to 37. The last movie always
		// gives 100.
		int progress = (int)(100.0 * mNumberOfDownloadedMovie / mMovieInfoArray.length);
		mProgressBar.setProgress(progress);
		
		if (mNumberOfDownloadedMovie == mMovieInfoArray.length)
			if (null != mOnDownloadMovieTaskEndListener)
				mOnDownloadMovieTaskEndListener.onDownloadMovieTaskEnd(
					mMovieInfoStr,
					mMovieInfoArray,
					mIsUpdateArray,
					mPreviewSizeStr, mVideoSizeStr
				);
	}
}
