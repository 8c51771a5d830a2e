/*
 * Runs the library end to end in one Robolectric test, acting as the host app. It builds a
 * VoipAndroid that picks the Java audio device through its JSON config, gives it a
 * VoipVideoCapture, and starts a call with both pipelines. It then drives the front camera through
 * its preview surface and one frame, turns a YV12 image into a Bitmap, and plays and stops a
 * ringtone before uninit. Every step uses the one VoipAndroid, in the order an app would call it.
 * Nothing is asserted; each stage prints one line.
 */
package me.torrenor.voip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The library used as an app would: `mvn test -Dtest=VoipExample`. It plays the host's part (an
 * Activity, the camera's preview surface and one frame, a media file) and prints one line for each
 * result.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipExample {
	@Test
	public void run() throws Exception {
		// setup() takes the Activity through create, start and resume, so it can hold a content
		// view and hand out system services.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout preview = new FrameLayout(activity);
		// The FrameLayout is the container the capture later puts its SurfaceView into, as its
		// first child.
		activity.setContentView(preview);

		// 1. the library, its callbacks and the camera
		VoipAndroid voip = new VoipAndroid(new Handler(Looper.getMainLooper()), activity,
				JSON.parseObject("{\"audioDevice\":1}"));
		voip.registerAudioCallback(new VoipAndroid.AudioCallback() {
			public void audioIsWind(boolean isWind) {}
			public void audioDB(int dB) {}
			public void audioNotification(int code) { System.out.println("audio notification: " + code); }
			public void remoteAudioChanged(boolean enable) {}
		});
		voip.registerVideoCallback(new VoipAndroid.VideoCallback() {
			public void previewImage(VoipImage image) {}
			public void decodedImage(VoipImage image) {}
			public void remoteVideoChanged(boolean enable) {}
			public void localVideoChanged(boolean enable) {}
		});
		// The VoipAndroid itself is the capture's receiver, so camera frames go to it rather than
		// to a test callback; no CaptureParam is given.
		VoipVideoCapture capture = new VoipVideoCapture(voip, null);
		voip.init(VoipAndroid.CPU_IPHONE6, capture, 0);
		System.out.println("config: audioDevice=" + voip.getConfig().audioDevice + " (Java audio device)");

		// 2. a call
		voip.startCall("remote", VoipAndroid.VOIP_MODE_UDP);
		voip.startAudioPipeline(activity, null, false);
		voip.startVideoPipeline(null, null);
		// The mode and speakerphone printed below are whatever the audio pipeline has set on the
		// shared AudioManager.
		AudioManager audioManager = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
		System.out.println("call: audio mode=" + audioManager.getMode() + " speakerphone=" + audioManager.isSpeakerphoneOn());

		// 3. the front camera, its preview surface and one frame
		int started = capture.start(true, voip.getConfig(), preview);
		// start added the SurfaceView as the preview's first child. Robolectric's fake holder
		// creates no surface by itself, so each registered callback is told surfaceCreated here,
		// and only after that does the preview run.
		SurfaceView surface = (SurfaceView) preview.getChildAt(0);
		SurfaceHolder holder = surface.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// The opened Camera is private to VoipVideoCapture, so reflection reads it to size a frame
		// and fire its preview callback.
		Field cameraField = VoipVideoCapture.class.getDeclaredField("camera");
		cameraField.setAccessible(true);
		Camera camera = (Camera) cameraField.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A YUV 4:2:0 frame holds 1.5 bytes per pixel, for example 640*480*3/2 = 460800 bytes at
		// 640x480.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		shadowOf(camera).invokePreviewCallback(frame);
		System.out.println("camera: start=" + started + " preview=" + size.width + "x" + size.height
				+ " frame of " + frame.length + " bytes handed on");
		// stop releases the camera and takes the SurfaceView out of the preview.
		capture.stop();

		// 4. a small red YV12 image as a Bitmap
		VoipImage image = new VoipImage();
		// YV12 stores the full Y plane, then the V plane, then the U plane, each chroma plane a
		// quarter of Y: for 4x4 that is 16 + 4 + 4 = 24 bytes, the three ranges filled below.
		image.width = 4;
		image.height = 4;
		image.data = new byte[24];
		Arrays.fill(image.data, 0, 16, (byte) 81);
		Arrays.fill(image.data, 16, 20, (byte) 240);
		Arrays.fill(image.data, 20, 24, (byte) 90);
		Bitmap bitmap = voip.createBitmapWithVoipImage(image);
		System.out.println("bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight()
				+ " pixel=" + Integer.toHexString(bitmap.getPixel(1, 1)));

		// 5. the call ends, a ringtone plays and stops
		voip.stopCall();
		// Sixteen zero bytes are enough because the MediaPlayer shadow does not decode the file;
		// the provider below gives every source a 3000 ms duration and no preparation delay.
		File ringtone = File.createTempFile("ringtone", ".mp3");
		Files.write(ringtone.toPath(), new byte[16]);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		voip.playMp3File(activity, Uri.fromFile(ringtone), ringtone.getPath(), false, true, false, true, false,
				VoipAndroid.MP3_TYPE.RINGTONE);
		System.out.println("ringtone: stream type=" + activity.getVolumeControlStream());
		// Stopped by the same path that was given to playMp3File.
		voip.stopMp3File(ringtone.getPath());
		voip.uninit();
		ringtone.delete();
		System.out.println("uninit: done");
	}
}
