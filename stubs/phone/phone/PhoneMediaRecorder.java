package phone;

import android.hardware.Camera;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for the phone's video recorder, over Robolectric's ShadowMediaRecorder: like a real
 * recorder, start fails with a RuntimeException when the camera cannot record the video size it
 * was given; on stop it writes a file at the output path it was given, holding the settings the
 * code gave it.
 */
@Implements(MediaRecorder.class)
public class PhoneMediaRecorder extends ShadowMediaRecorder {
	private int mOrientationHint;

	@Implementation
	protected void setOrientationHint(int degrees) {
		if (degrees % 90 != 0 || degrees < 0 || degrees > 270)
			throw new IllegalArgumentException("Unsupported angle: " + degrees);
		mOrientationHint = degrees;
	}

	@Implementation
	@Override
	protected void start() {
		Camera camera = getCamera();
		if (!camera.getParameters().getSupportedVideoSizes().contains(camera.new Size(getVideoWidth(), getVideoHeight())))
			throw new RuntimeException("start failed.");
		super.start();
	}

	@Implementation
	@Override
	protected void stop() {
		if (getState() != STATE_RECORDING)
			throw new IllegalStateException("stop called while not recording");
		super.stop();
		try (FileWriter take = new FileWriter(getOutputPath())) {
			take.write("take " + getVideoWidth() + "x" + getVideoHeight() + ", encoder " + getVideoEncoder()
					+ ", bit rate " + getVideoEncodingBitRate() + ", orientation hint " + mOrientationHint + "\n");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
