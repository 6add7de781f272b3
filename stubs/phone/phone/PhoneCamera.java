package phone;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the phone's camera, over Robolectric's ShadowCamera: unless the host sets up its
 * own cameras, one back-facing camera, mounted at 90 degrees, with the parameter lists that real
 * cameras report and a QUALITY_HIGH camcorder profile. Like the camera service, it refuses to open
 * a camera id that no camera has.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
	@Implementation
	protected static int getNumberOfCameras() {
		if (ShadowCamera.getNumberOfCameras() == 0) {
			Camera.CameraInfo back = new Camera.CameraInfo();
			back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
			back.orientation = 90;
			addCameraInfo(0, back);
		}
		return ShadowCamera.getNumberOfCameras();
	}

	@Implementation
	protected static Camera open(int cameraId) {
		if (cameraId < 0 || cameraId >= getNumberOfCameras())
			throw new RuntimeException("Fail to connect to camera service");
		if (!CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH))
			ShadowCamcorderProfile.addProfile(cameraId, CamcorderProfile.QUALITY_HIGH,
					ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH,
							MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 12000000, 30,
							1280, 720, MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));
		return ShadowCamera.open(cameraId);
	}

	@Implementation
	@Override
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (parameters.get("jpeg-thumbnail-size-values") == null) {
			parameters.set("jpeg-thumbnail-size-values", "320x240,0x0");
			parameters.set("video-size-values", "1280x720,640x480");
			parameters.set("focus-distances", "0.1,1.2,Infinity");
			parameters.set("focal-length", "4.2");
			parameters.set("focus-mode-values", "auto,continuous-video,continuous-picture,macro");
			parameters.set("flash-mode-values", "off,torch");
		}
		return parameters;
	}
}
