package phone;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's media player, over Robolectric's ShadowMediaPlayer: it accepts any
 * local movie file, reports a video size once prepared, as a decoder does, and completes
 * {@link #PLAY_MILLIS} after it was started (when the host advances the clock).
 */
@Implements(MediaPlayer.class)
public class PhoneMediaPlayer extends ShadowMediaPlayer {
	/** How long each movie plays. */
	public static final int PLAY_MILLIS = 5000;
	private static final int VIDEO_WIDTH = 640;
	private static final int VIDEO_HEIGHT = 480;

	@RealObject
	private MediaPlayer mPlayer;

	@Implementation
	@Override
	protected void setDataSource(Context context, Uri uri, Map<String, String> headers,
			List<HttpCookie> cookies) throws IOException {
		File file = "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
		if (file == null || !file.isFile())
			throw new FileNotFoundException("no movie at " + uri);
		addMediaInfo(DataSource.toDataSource(context, uri, headers, cookies), new MediaInfo(PLAY_MILLIS, 0));
		super.setDataSource(context, uri, headers, cookies);
	}

	@Override
	public void invokePreparedListener() {
		super.invokePreparedListener();
		// The real player keeps the listener given to setOnVideoSizeChangedListener here.
		MediaPlayer.OnVideoSizeChangedListener listener =
				ReflectionHelpers.getField(mPlayer, "mOnVideoSizeChangedListener");
		if (listener != null)
			listener.onVideoSizeChanged(mPlayer, VIDEO_WIDTH, VIDEO_HEIGHT);
	}
}
