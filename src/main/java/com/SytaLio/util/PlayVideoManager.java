/*
 * Plays a local video file on a SurfaceView's surface with one MediaPlayer that this object owns.
 * Callers run initMediaPlayer, then playVideo, which prepares asynchronously; playback starts only
 * once both onPrepared and a non-zero onVideoSizeChanged have arrived, in either order, tracked by
 * two flags that playVideo clears first. stopVideoPlayback and onCompletion reset the player to
 * idle so another playVideo can follow, and releaseMediaPlayer frees it, after which playVideo
 * returns false until initMediaPlayer runs again. Size changes and completion go to optional
 * listeners, and the nested SurfaceView2 can be sized from a video's aspect ratio.
 */
package com.SytaLio.util;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class PlayVideoManager 
		implements MediaPlayer.OnPreparedListener,
				   MediaPlayer.OnVideoSizeChangedListener,
				   MediaPlayer.OnSeekCompleteListener,
				   MediaPlayer.OnCompletionListener,
				   MediaPlayer.OnBufferingUpdateListener,
				   MediaPlayer.OnInfoListener,
				   MediaPlayer.OnErrorListener {

	private static final String TAG = "PlayVideoManager";

    /**
     * Taken from the SurfaceView once in the constructor and attached to each player
     * initMediaPlayer creates.
     */
    private final SurfaceHolder mHolder;

    // MediaPlayer
    // 1 init
    // 2 setDataSource
    // 3 Prepare
    // 4 Start
    // 5 Stop
    // 6 Reset
    // 7 Release
    private MediaPlayer mMediaPlayer = null;

    // video size
    private int mVideoWidth  = -1;
    private int mVideoHeight = -1;
    /**
     * Playback starts only when this and mIsVideoReadyToBePlayed are both true; init clears both
     * before each new data source.
     */
    private boolean mIsVideoSizeKnown = false;
    private boolean mIsVideoReadyToBePlayed = false;
    
	// Interface
	OnVideoSizeChangedListener mOnVideoSizeChangedListener = null;
	
	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(int width, int height);
	}

	public void setOnVideoSizeChangedListener(
			OnVideoSizeChangedListener onVideoSizeChangedListener) {
		mOnVideoSizeChangedListener =
				onVideoSizeChangedListener;
	}

	// Interface
	OnCompletionListener mOnCompletionListener = null;
	
	public interface OnCompletionListener {
		void onCompletion();
	}

	public void setOnCompletionListener(
			OnCompletionListener onCompletionListener) {
		mOnCompletionListener =
				onCompletionListener;
	}
    
    public PlayVideoManager(SurfaceView surfaceView) {
    	super();
    	mHolder = surfaceView.getHolder();
    	// Before API 11 the holder has to be set to push buffers for MediaPlayer to draw into it;
    	// doing it here covers every later player.
    	if (!ApiHelper.API11_OR_ABOVE) {
    		// For API level 11 or above, this setting is obsolete and has no effect 
       		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    	}
    }
	
	// MediaPlayer
	// 1 init
	// 2 setDataSource
	// 3 Prepare
	// 4 Start
	// 5 Stop
	// 6 Reset
	// 7 Release
	public void initMediaPlayer() {
		// Until this runs, or after releaseMediaPlayer, playVideo finds no player and returns
		// false.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setDisplay(mHolder);

		// Every callback is routed to this object, which is how the two start flags get set.
		mMediaPlayer.setOnPreparedListener(this); 
		mMediaPlayer.setOnVideoSizeChangedListener(this);
		mMediaPlayer.setOnSeekCompleteListener(this); 
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this); 
		mMediaPlayer.setOnInfoListener(this); 
		mMediaPlayer.setOnErrorListener(this); 
	}
	
	private void init() {
		// reset video size
		mVideoWidth = 0;
		mVideoHeight = 0;

		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	public boolean playVideo(Context context, File mediaFile, boolean looping) {
		Log.d(TAG, "playVideo");
		
		// Starts as an error so both null checks return false; only the branch that reaches the
		// try clears it.
		boolean isError = true;

		if (mMediaPlayer == null) {
			Log.d(TAG, "mMediaPlayer is null");
		} else if (mediaFile == null) {
			Log.d(TAG, "mediaFile is null");
		} else {
			init();
			
			isError = false;

			try {
				// setDataSource needs the player idle, as after initMediaPlayer, stopVideoPlayback
				// or onCompletion; otherwise it throws IllegalStateException, which is caught
				// below so false is returned.
				mMediaPlayer.setDataSource(context,	Uri.fromFile(mediaFile));

				// Sets the player to be prepared asynchronously;
				// playback starts once both onPrepared and onVideoSizeChanged have been called
				mMediaPlayer.prepareAsync(); 

				mMediaPlayer.setLooping(looping);
			} catch (IllegalStateException e) {
				Log.d(TAG, "IllegalStateException: |" + e.getMessage() + "|");
				
				isError = true;
			} catch (IOException e) {
				Log.d(TAG, "IOException: |" + e.getMessage() + "|");
				
				isError = true;
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "IllegalArgumentException: |" + e.getMessage() + "|");
			
				isError = true;
			} catch (SecurityException e) {
				Log.d(TAG, "SecurityException: |" + e.getMessage() + "|");
			
				isError = true;
			} catch (Exception e) {
				Log.d(TAG, "Exception: |" + e.getMessage() + "|");

				isError = true;
			}
		}
		
		// true means preparation was started, not that playback has begun; a later asynchronous
		// failure arrives in onError instead.
		return !isError;
	}

	public void releaseMediaPlayer() {
		Log.d(TAG, "releaseMediaPlayer");

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			// Clearing the field makes playVideo and stopVideoPlayback treat the player as absent
			// rather than call into a released one.
			mMediaPlayer = null;
		}
	}

	private void startVideoPlayback() {
		Log.d(TAG, "startVideoPlayback");
		// Reached only from onPrepared and onVideoSizeChanged, once both flags are true.
		mMediaPlayer.start();
	}
	
	public void stopVideoPlayback() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			// reset returns the player to idle, which the next playVideo's setDataSource requires.
			mMediaPlayer.reset();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		Log.d(TAG, "onPrepared");
		
		mIsVideoReadyToBePlayed = true;
		// If the size is still unknown, onVideoSizeChanged starts playback when a real size
		// arrives.
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown)
			startVideoPlayback();
	}
	
	@Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.d(TAG, "onVideoSizeChanged");
		Log.d(TAG, "onVideoSizeChanged: " + width + "x" + height);
		
		// MediaPlayer reports 0x0 when there is no video or its size is not yet known; returning
		// early keeps the flag false and skips the listener, so playback waits for a non-zero
		// size.
		if (width == 0 || height == 0) {
            Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
		
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;
		// Example: onPrepared first sets only the ready flag; a later 1280x720 report sets the
		// size flag and starts playback here.
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown)
			startVideoPlayback();
		
		// The listener hears every non-zero size, including changes that arrive after playback has
		// started.
		if (mOnVideoSizeChangedListener != null) {
			mOnVideoSizeChangedListener.onVideoSizeChanged(width, height);
		}
    }

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Log.d(TAG, "onSeekComplete");
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion called");
		// Returns the MediaPlayer to its idle state
		if (mp != null) {
			// With looping on, the player loops instead of completing, so this runs only after
			// non-looping playback; the reset lets the next playVideo set a new source.
			mp.reset();
		}
		
		if (mOnCompletionListener != null) {
			mOnCompletionListener.onCompletion();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d(TAG, "onBufferingUpdate percent:" + percent);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "onInfo");

        // what: the type of info or warning
        // extra: an extra code, specific to the info
		Map<Integer, String> what_d = new HashMap<Integer, String>() {{
			put(MediaPlayer.MEDIA_INFO_UNKNOWN, "MEDIA_INFO_UNKNOWN");
			put(MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
			put(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, "MEDIA_INFO_VIDEO_RENDERING_START"); // The player just pushed the very first video frame for rendering.
			put(MediaPlayer.MEDIA_INFO_BUFFERING_START, "MEDIA_INFO_BUFFERING_START");
			put(MediaPlayer.MEDIA_INFO_BUFFERING_END, "MEDIA_INFO_BUFFERING_END");
			put(MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING, "MEDIA_INFO_BAD_INTERLEAVING");
			put(MediaPlayer.MEDIA_INFO_NOT_SEEKABLE, "MEDIA_INFO_NOT_SEEKABLE");
			put(MediaPlayer.MEDIA_INFO_METADATA_UPDATE, "MEDIA_INFO_METADATA_UPDATE");
			put(MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE, "MEDIA_INFO_UNSUPPORTED_SUBTITLE"); 
			put(MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT, "MEDIA_INFO_SUBTITLE_TIMED_OUT"); 
		}};
        
	    // Codes that are not keys of what_d are logged as null.
	    Log.d(TAG, "onInfo: what = " + what + ": |" + what_d.get(what) + "|");        
	    Log.d(TAG, "onInfo: extra = " + extra);    
        return true;  
	}

	// returns true: the error has been handled
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "onError");

        // possible values for what
		Map<Integer, String> what_d = new HashMap<Integer, String>() {{
			put(MediaPlayer.MEDIA_ERROR_UNKNOWN, 		"MEDIA_ERROR_UNKNOWN"); // Unspecified media player error.
			put(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 	"MEDIA_ERROR_SERVER_DIED"); // Media server died.
		}};

        // possible values for extra
		Map<Integer, String> extra_d = new HashMap<Integer, String>() {{
			put(MediaPlayer.MEDIA_ERROR_IO, 			"MEDIA_ERROR_IO"); // File or network related operation errors.
			put(MediaPlayer.MEDIA_ERROR_MALFORMED, 		"MEDIA_ERROR_MALFORMED"); // Bitstream is not conforming to the related coding standard or file spec.
			put(MediaPlayer.MEDIA_ERROR_UNSUPPORTED, 	"MEDIA_ERROR_UNSUPPORTED");
			put(MediaPlayer.MEDIA_ERROR_TIMED_OUT, 		"MEDIA_ERROR_TIMED_OUT"); // Some operation takes too long to complete.
		}};
		
	    Log.d(TAG, "onError: what = " + what + ": |" + what_d.get(what) + "|");        
	    Log.d(TAG, "onError: extra = " + extra + ": |" + extra_d.get(extra) + "|");
	    
	    // Returning true means MediaPlayer does not go on to call onCompletion, so
	    // mOnCompletionListener is not told about a failed playback.
	    return true;  	
	}

	/**
	 * Both fields stay -1 until setDimension runs, and until then onMeasure keeps the size the
	 * layout offers.
	 */
	public static class SurfaceView2 extends SurfaceView {
		
		int mWidth = -1;
		int mHeight = -1;
		
	    public SurfaceView2(Context context) {
	    	super(context);
	    }

	    // video width, height: aspect ratio
	    public void setDimension(int width, int height, int square) {	    	
	    	// Height is fixed to square and width follows the video's shape: 1280x720 with square
	    	// 360 gives an aspect of about 1.778 and a width of 640.
	    	float aspect_ratio = (float)width / height;

	    	mHeight  = square; // square
	    	mWidth = (int)(square * aspect_ratio);
	    }
	    
	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	      Log.d(TAG, "onMeasure: widthMeasureSpec = " + widthMeasureSpec + ", heightMeasureSpec = " + heightMeasureSpec);     	
	      	
	      Log.d(TAG, "onMeasure: getSuggestedMinimumWidth() returns " + getSuggestedMinimumWidth());
	      Log.d(TAG, "onMeasure: getSuggestedMinimumHeight() returns " + getSuggestedMinimumHeight());

	      Log.d(TAG, "onMeasure: getMinimumWidth() returns " + getMinimumWidth());
	      Log.d(TAG, "onMeasure: getMinimumHeight() returns " + getMinimumHeight());

	      // The proposal.
	      int width  = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
	      int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

	      Log.d(TAG, "onMeasure: width = " + width);
	      Log.d(TAG, "onMeasure: height = " + height);

	      // -1 means setDimension has not run, so the proposal is kept; once set, the stored size
	      // is used whatever limits the measure specs carry.
	      if (mWidth != -1) width = mWidth;
	      if (mHeight != -1) height = mHeight;
	      
	      Log.d(TAG, "onMeasure: screen orientation is landscape? " + (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));	      

	      setMeasuredDimension(width, height);
	    }
	  }


}
