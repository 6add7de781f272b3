package com.SytaLio.util;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Downloads a movie into mFile on a background thread. The result is the HTTP status code, -1 if
 * no usable response was received, or null if mUrl or mFile is null.
 */
public final class NetGetTask extends AsyncTask<Map<String, String>, Integer, Integer> {
	private static final String TAG = "NetGetTask";
	
	/**
	 * Codes a listener can compare with the result. 205 is the value checked as HTTP_RESET below.
	 */
	public static int STATUS_CODE__NOT_MODIFIED = 304;
	public static int STATUS_CODE__RESET_CONTENT = 205;
	
	private final String mMovieNameStr;
	private final URL mUrl;
	private final File mFile;
	private final ProgressBar mProgressBar;
	
	OnNetGetTaskEndListener mOnNetGetTaskEndListener = null;
	
	public interface OnNetGetTaskEndListener {
		void onNetGetTaskEnd(NetGetTask netGetTask, Integer statusCode);
	}

	public void setOnNetGetTaskEndListener(
			OnNetGetTaskEndListener onNetGetTaskEndListener) {
		mOnNetGetTaskEndListener = onNetGetTaskEndListener;
	}

	public NetGetTask(String movieNameStr, URL url, File file, ProgressBar progressBar) {
		super();
		mMovieNameStr = movieNameStr;
		mUrl = url;
		mFile = file;
		mProgressBar = progressBar;
	}

	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute");
		
		if (mProgressBar != null) 
			mProgressBar.setProgress(0);
	}

	@Override
	protected Integer doInBackground(Map<String, String>... params) {
		Map<String, String> requestPropertiesMap = null;
		// Only the first map is used. Any further maps are ignored.
		if (params.length > 0)
			requestPropertiesMap = params[0];
		
		Log.d(TAG, "doInBackground");
		
		Integer statusCode = null;
		
		if (mUrl != null && mFile != null) {
			// local file size
			// case 1. not exists => size = 0
			// case 2. does exist, and size = 0 if the file is not having any data
			// case 3. does exist, and size > 0 if the file is having data
			long fileSize = 0;
			
			boolean exists = mFile.exists();
			Log.d(TAG, "File: |" + mFile + "|: exists? " + exists);
			
			if (exists)
				fileSize = mFile.length();
			
			Log.d(TAG, "File: |" + mFile + "|: # of bytes = " + fileSize);

			HttpURLConnection conn = null;
			// stays -1 if the connection fails before a response code is received
			statusCode = -1;
			try {
				conn = (HttpURLConnection)mUrl.openConnection();
				
				// Caller headers go first, so Movie-Name and Content-Length below replace any
				// entries of the same name.
				if (requestPropertiesMap != null) {
					for (Map.Entry<String, String> entry : requestPropertiesMap.entrySet()) {
						// <header field name, header field value>
						conn.setRequestProperty(entry.getKey(),
												entry.getValue());
					}
				}
				
				// tell the server which movie is wanted and how many bytes of it we already have
				conn.setRequestProperty("Movie-Name", mMovieNameStr); 
				conn.setRequestProperty("Content-Length", String.valueOf(fileSize));

				// retrieve status code
				statusCode = conn.getResponseCode();
				Log.d(TAG, "response code = " + statusCode);
				
				Map<String, List<String>> headerFields = conn.getHeaderFields();
				for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
					Log.d(TAG, "\t|" + entry.getKey() + "|: |" + entry.getValue() + "|");
				}
				
				// Only 205 carries a body to store. Any other code, such as 304, is returned as is
				// and the local file is left untouched.
				if (statusCode == HttpURLConnection.HTTP_RESET) {/* 205, .php sets Content-Length: (another than 0) */
					String contentLengthStr = conn.getHeaderField("Content-Length");
					if (contentLengthStr == null) {
						Log.d(TAG, "FATAL: .php MUST set 'Content-Length'");						
						statusCode = -1;
					}
					else {
						long contentLength = Long.parseLong(contentLengthStr);
						if (contentLength > 0) {
							BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
							// overwrites the local file
							BufferedOutputStream bos = new BufferedOutputStream(
									new FileOutputStream(mFile));

							byte buffer[] = new byte[8192];
							long totalBytesRead = 0;
							int bytesRead;
							do {
								bytesRead = bis.read(buffer, 0, buffer.length);
								if (bytesRead < 0) 
									break;
								
								totalBytesRead += bytesRead;
								
								// Percent is measured against the declared Content-Length. For
								// example, 4096 of 16384 bytes gives 25.
								int percent = (int)(100.0 * totalBytesRead / contentLength);
								if (mProgressBar != null)
									publishProgress(percent);
								
								// write out only the bytes actually read
								bos.write(buffer, 0, bytesRead);
							} while (true);
							
							Log.d(TAG, "# of tytes read in total = " + totalBytesRead);
							// A body that ends before its Content-Length is not a usable movie.
							if (totalBytesRead != contentLength)
								statusCode = -1;
	
							bis.close();
							bos.close();
						} else {
							Log.d(TAG, "FATAL: .php MUST set correct 'Content-Length' greater than 0: " + contentLength);
							statusCode = -1;
						}
					}
				 }
	    	} catch (IOException e) {
	    		// -1 whether no response arrived or reading the body failed; in the latter case the
	    		// local file may hold only part of the body.
	    		Log.e(TAG, "IOException: |" + e.getMessage() + "|");
	    		statusCode = -1;
	    	} finally {
	    		if (conn != null)
	    			// release allocated system resources owned by the current object
	    			conn.disconnect();
	    	}
	    }
		
		return statusCode;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (mProgressBar != null)
			mProgressBar.setProgress(progress[0]);
	}

	@Override
	protected void onCancelled(Integer result) {
		Log.d(TAG, "onCancelled(Object)");     	
		Log.d(TAG, "onCancelled(Object): |" + result + "|"); 
	}

	@Override
	protected void onCancelled() {
		Log.d(TAG, "onCancelled()"); 
	}

	@Override
	protected void onPostExecute(Integer statusCode) {
		Log.d(TAG, "onPostExecute");     	
		Log.d(TAG, "onPostExecute: |" + statusCode + "|"); 
		
		if (mOnNetGetTaskEndListener != null) {
			// Runs on the UI thread. After cancel(), AsyncTask calls onCancelled instead, so the
			// listener is not notified.
			mOnNetGetTaskEndListener.onNetGetTaskEnd(this, statusCode);
		}
	}
}
