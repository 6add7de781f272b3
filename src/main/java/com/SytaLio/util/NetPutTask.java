/*
 * Uploads one local file to a URL with an HTTP PUT on a background thread and hands the server's
 * reply text to a listener on the UI thread. doInBackground checks the file, sets the caller's
 * headers and then its own identifying headers, streams the file as the request body in chunks of
 * up to 8192 bytes, and reads the reply only for a 200 status. Any failed check, I/O error or
 * other status leaves the result null, and onPostExecute passes that result with the same File to
 * the listener, if one is set.
 */
package com.SytaLio.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class NetPutTask extends AsyncTask<Map<String, String>, Integer, String> {
	private static final String TAG = "NetPutTask";

	private final String mUserIdStr;
	private final URL mUrl;
	private final int miMovie;
	private final File mFile;

	/**
	 * Package-private and null until the setter runs; onPostExecute skips the callback while it is
	 * null.
	 */
	OnNetPutTaskEndListener mOnNetPutTaskEndListener = null;
	
	public interface OnNetPutTaskEndListener {
		void onNetPutTaskEnd(String response, File file);
	}
	
	public void setOnNetPutTaskEndListener(
			OnNetPutTaskEndListener onNetPutTaskEndListener) {
		mOnNetPutTaskEndListener = onNetPutTaskEndListener;
	}

	public NetPutTask(String userIdStr, URL url, int iMovie, File file) {
		super();
		mUserIdStr = userIdStr;
		mUrl = url;
		miMovie = iMovie;
		mFile = file;
	}

	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute");     	
	}

	@Override
	protected String doInBackground(Map<String, String>... params) {
		Map<String, String> requestPropertiesMap = null;
		// Only the first map passed to execute is used; later maps are ignored, and passing none
		// means no extra headers.
		if (params.length > 0)
			requestPropertiesMap = params[0];
		
		Log.d(TAG, "doInBackground");     	
		
		String strResponse = null;
		
		if (mUrl != null && mFile != null) {
			// local file size: -1 if the file does not exist
			long fileSize = -1;
			
			boolean exists = mFile.exists();
			Log.d(TAG, "File: |" + mFile + "|: exists? " + exists);
			
			if (exists)
				fileSize = mFile.length();
			
			Log.d(TAG, "File: |" + mFile + "|: # of bytes = " + fileSize);

			// A missing file keeps -1 and an empty file gives 0, so both return null before any
			// connection is opened.
			if (fileSize <= 0) {
				Log.d(TAG, "ERR: |" + mFile + "|: length = " + fileSize + ": nothing to upload");
				return strResponse;
			}
				
			HttpURLConnection conn = null;	
	        BufferedInputStream bis;
	        BufferedOutputStream bos;
			try {
				conn = (HttpURLConnection)mUrl.openConnection();
				
				if (requestPropertiesMap != null) {
					for (Map.Entry<String, String> entry : requestPropertiesMap.entrySet()) {
						// <header field name, header field value>
						conn.setRequestProperty(entry.getKey(),
												entry.getValue());
					}
				}
	
				// These are set after the caller's map, and setRequestProperty replaces an earlier
				// value for the same name, so the map cannot override them.
				conn.setRequestProperty("User-Id", mUserIdStr);
				conn.setRequestProperty("Movie-Id", String.valueOf(miMovie));
				conn.setRequestProperty("Content-Length", String.valueOf(fileSize)); 

	            conn.setRequestMethod("PUT");
	            conn.setDoOutput(true);
	            
	            // Setting the content length causes HttpURLConnection to stream the content
	            // instead of buffering all of it in memory.
				if (ApiHelper.API19_OR_ABOVE)
					conn.setFixedLengthStreamingMode(mFile.length()); // long to long
				else
					conn.setFixedLengthStreamingMode((int)mFile.length()); // long to int

	            bis = new BufferedInputStream(
	        			new FileInputStream(mFile)); 
				bos = new BufferedOutputStream(
						conn.getOutputStream());

				byte buffer[] = new byte[8192];
				long totalBytesSent = 0;
				int bytesRead;
				// A 20000-byte file can go out as reads of 8192, 8192 and 3616 bytes, after which
				// read returns -1 and the loop ends.
				do {
					bytesRead = bis.read(buffer, 0, buffer.length);
					if (bytesRead < 0) 
						break;
					
					totalBytesSent += bytesRead;
					
					// write out only the bytes actually read
					bos.write(buffer, 0, bytesRead);
				} while (true);

				// Closing bos flushes the last partly filled buffer, so the body reaches the
				// length given to the streaming mode before the response is requested.
				bis.close();
				bos.close();
	        	 
			    // Returns the response code returned by the remote HTTP server
	             int statusCode = conn.getResponseCode();
	        	 Log.d(TAG, "response code = " + statusCode);

	        	 // Any status other than 200, 201 or 204 included, leaves the result null.
	        	 if (statusCode == 200) {
			            InputStream is = conn.getInputStream();
			            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			            StringBuilder sb = new StringBuilder();
			            String line;
			            // readLine drops line terminators and the lines are joined without
			            // separators, so a reply of "ok\nsaved" becomes "oksaved".
			            while ((line = rd.readLine()) != null) {
			                Log.d(TAG, "line: |" + line + "|");
			                sb.append(line);
			            }
			            strResponse = sb.toString();
			     } 

	    	} catch (IOException e) {
	    		// The result stays null here whether opening the connection, the upload or reading
	    		// the reply failed.
	    		Log.e(TAG, "IOException: |" + e.getMessage() + "|");
	    	} finally {
	    		if (conn != null)
	    			// release allocated system resources owned by the current object
	    			conn.disconnect();
	    	}
	    }
		
		return strResponse;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		Log.d(TAG, "onProgressUpdate: " + progress[0] + "%");     	
	}

	/**
	 * AsyncTask calls this instead of onPostExecute after cancel, so the listener is not told of a
	 * cancelled upload.
	 */
	@Override
	protected void onCancelled(String result) {
		Log.d(TAG, "onCancelled(Object)");     	
		Log.d(TAG, "onCancelled(Object): |" + result + "|"); 
	}

	@Override
	protected void onCancelled() {
		Log.d(TAG, "onCancelled()"); 
	}

	@Override
	protected void onPostExecute(String result) {
		Log.d(TAG, "onPostExecute");     	
		Log.d(TAG, "onPostExecute: |" + result + "|"); 
		
		// A null result covers every failure path above and carries no reason; the File lets the
		// listener match the reply to its upload.
		if (mOnNetPutTaskEndListener != null) {
			mOnNetPutTaskEndListener.onNetPutTaskEnd(result, mFile);
		}
	}
}
