/*
 * Fills a ProgressBar over a fixed number of seconds and then tells a listener the time is up. The
 * constructor sets the bar's maximum to ten steps per second, doInBackground wakes every 100 ms to
 * publish the elapsed tenths of a second, and onPostExecute calls onTimeout once the full duration
 * has passed.
 */
package com.SytaLio.util;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;

public final class ProgressBarTask extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = "ProgressBarTask";
	
	OnTimeoutListener mOnTimeoutListener = null;
	
	public interface OnTimeoutListener {
		void onTimeout();
	}

	public void setOnTimeoutListener(OnTimeoutListener onTimeoutListener) {
		mOnTimeoutListener = onTimeoutListener;
	}

	private final int INTERVAL = 100;
	
	private final int mDuration;
	private final ProgressBar mProgressBar;
	
	public ProgressBarTask(ProgressBar progressBar, int duration) {
		super();
		mProgressBar = progressBar;
		mDuration = duration; // seconds
		
		// progressBar is used here without a null check, so it must not be null; a 3-second task
		// gets a maximum of 30.
		mProgressBar.setMax(mDuration * 10); // ten steps per second
	}

	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute");
		mProgressBar.setProgress(0);
	}

	// total time's always in seconds
	// 100 milliseconds interval
	@Override
	protected Boolean doInBackground(Void... none) {
		Log.d(TAG, "doInBackground");

		// milliseconds
		long ms_start = SystemClock.uptimeMillis(); // initial time
		do {
			// Checked on every pass, so after cancel the loop ends within about one 100 ms sleep.
			if (isCancelled())
				return false;
			
			try { 
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
			
			long ms_elapsed = SystemClock.uptimeMillis();
			
			int ms_diff = (int)(ms_elapsed - ms_start);
			// Example with 3 seconds: at 1250 ms elapsed, 1250 / 100 publishes 12 of 30; from 3000
			// ms on the bar is filled and the loop ends.
			if (ms_diff < mDuration * 1000) {
				// total time not expired: progress in steps of INTERVAL milliseconds
				publishProgress(ms_diff / INTERVAL);
			}
			else {
				// total time expired
				publishProgress(mDuration * 10); // full bar

				return true;
			}
		} while (true);
	}
		
	@Override
	protected void onProgressUpdate(Integer... progress) {
		Log.d(TAG, "onProgressUpdate");
		
		Log.d(TAG, "onProgressUpdate: elapsed milliseconds = " + progress[0]);
		// progress[0] counts 100 ms steps, matching the maximum set in the constructor.
		mProgressBar.setProgress(progress[0]);
	}

	@Override
	protected void onCancelled(Boolean result) {
		Log.d(TAG, "onCancelled(Object)");     	
		Log.d(TAG, "onCancelled(Object): result = " + result); 
	}

	@Override
	protected void onCancelled() {
		Log.d(TAG, "onCancelled()"); 
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Log.d(TAG, "onPostExecute");
		Log.d(TAG, "onPostExecute: returns " + result);
		
		// A cancelled task goes to onCancelled instead, so onTimeout is called only after the full
		// duration has elapsed.
		if (mOnTimeoutListener != null) {
			mOnTimeoutListener.onTimeout();
		}
	}
	
}
