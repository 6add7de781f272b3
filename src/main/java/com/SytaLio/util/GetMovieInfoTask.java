package com.SytaLio.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@code GetMovieInfoTask} encapsulates the process of getting the movie
 * information from the web server.
 */
public final class GetMovieInfoTask
	extends AsyncTask<Map<String, String>, Integer, String> {
	/** TAG used in {@code Log}. */
	private static final String TAG = "GetMovieInfoTask";
	
	/**
	 * {@code OnGetMovieInfoTaskEndListener} listens
	 * "getting movie information" task ending.
	 */
	public interface OnGetMovieInfoTaskEndListener {
		/**
		 * The callback that will run.
		 * @param movieInfoStr a string that describes the movie.
		 * @param previewSizeStr the preview size.
		 * @param videoSizeStr the video size.
		 */
		void onGetMovieInfoTaskEnd (
			String movieInfoStr,
			String previewSizeStr, String videoSizeStr
			);
	}
	/**
	 * {@link com.SytaLio.util.GetMovieInfoTask.OnGetMovieInfoTaskEndListener OnGetMovieInfoTaskEndListener} object.
	 */
	OnGetMovieInfoTaskEndListener mOnGetMovieInfoTaskEndListener = null;
	
	/**
	 * The URL of the script which returns the movie information upon request.
	 */
	private final URL mUrl;
	
	/**
	 * Preview size.
	 */
	private String mPreviewSizeStr;
	/**
	 * Video size.
	 */
	private String mVideoSizeStr;
	
	/**
	 * Constructs a {@code GetMovieInfoTask} object.
	 * @param url	the URL of the script which returns the movie information
	 * 				upon request.
	 */
	public GetMovieInfoTask(final URL url) {
		super();
		mUrl = url;
	}
	
	/**
	 * Sets {@link OnGetMovieInfoTaskEndListener}.
	 * 
	 * @param listener	an {@code OnGetMovieInfoTaskEndListener} object.
	 */
	public void setOnGetMovieInfoTaskEndListener(final OnGetMovieInfoTaskEndListener listener) {
		mOnGetMovieInfoTaskEndListener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute");
	}
	
	/**
	 * Get movie info.
	 * @param headersArray		the headers array to be sent with each request.
	 * @return					a string describing the movie information
	 * 							if successful; {@code null} otherwise.
	 */
	@Override
	protected String doInBackground(final Map<String, String>... headersArray) {
		Map<String, String> headers;
		// The headers are optional. With no argument only Request-Type is sent.
		if (0 < headersArray.length)
			headers = headersArray[0];
		else
			headers = null;
		
		Log.d(TAG, "doInBackground");
		String retStr = null;
		HttpURLConnection conn = null;
		
		// These are cleared so that a failed or non-200 request reports null sizes. They are
		// written here and read in onPostExecute on the UI thread.
		mPreviewSizeStr = null;
		mVideoSizeStr = null;
		
		try {
			conn = (HttpURLConnection) mUrl.openConnection();
			
			if (null != headers) {
				Set<Map.Entry<String, String>> entrySet = headers.entrySet();
				for (Map.Entry<String, String> entry : entrySet)
					// Adds or changes the property.
					conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
			
			// This is set after the caller's headers, so it overrides any Request-Type they carry.
			conn.setRequestProperty("Request-Type", "Movie Info");
			
			/*
			 * Starts the query.
			 */
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "response code = " + responseCode);

			Map<String, List<String>> headerFields = conn.getHeaderFields();
			for (Map.Entry<String, List<String>> entry : headerFields.entrySet())
				Log.d(TAG, "\t|" + entry.getKey() + "|: |" + entry.getValue() + "|");
			
			// Any other status leaves the info and both sizes null.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// The movie info comes from a response header, not the body. A missing header
				// yields null, which DownloadMovie treats as failure.
				retStr = conn.getHeaderField("Movie-Info");
				if (null == retStr)
					Log.d(TAG, "FATAL: .php MUST set 'Movie-Info'");
				
				mPreviewSizeStr = conn.getHeaderField("Preview-Size");
				mVideoSizeStr = conn.getHeaderField("Video-Size");
			}
		} catch (IOException e) {
			Log.e(TAG, "IOException: |" + e.getMessage() + "|");
		} finally {
			// Runs on every path, including after an IOException.
			if (null != conn)
				conn.disconnect();
		}
		
		return retStr;
	}
	
	/**
	 * Set progress percent
	 * @param values	{@code values[0]} is the percent completed.
	 */
	@Override
	protected void onProgressUpdate(final Integer... values) {
		Log.d(TAG, "onProgressUpdate: " + values[0] + "%");
	}
	
	@Override
	protected void onCancelled(final String result) {
		Log.d(TAG, "onCancelled(Object)");
		Log.d(TAG, "onCancelled(Object): |" + result + "|");
	}
	
	@Override
	protected void onCancelled(){
		Log.d(TAG, "onCancelled()");
	}
	
	@Override
	protected void onPostExecute(final String result) {
		Log.d(TAG, "onPostExecute");
		Log.d(TAG, "onPostExecute: |" + result + "|");
		
		// Runs on the UI thread after a completed run. A cancelled task goes to onCancelled
		// instead and never calls the listener.
		if (null != mOnGetMovieInfoTaskEndListener)
			mOnGetMovieInfoTaskEndListener.onGetMovieInfoTaskEnd(result, mPreviewSizeStr, mVideoSizeStr);
	}
}
