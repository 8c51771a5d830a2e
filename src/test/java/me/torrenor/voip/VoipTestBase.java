/*
 * Shared Robolectric fixture for the library's tests: each test gets a fresh Activity and its
 * AudioManager and makes VoipAndroid instances through newVoip, which records them. After the test
 * every recorded instance has its call stopped and is uninited, then the static audio device, if
 * one is still set, stops recording and playing. Reflection helpers read private fields and invoke
 * VoipAndroid's private methods by name, standing in for the native engine's callbacks, and await
 * polls a condition on the test thread. Events implements every callback interface an app
 * registers and notes each call as a string, so tests compare what happened as a list.
 */
package me.torrenor.voip;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The host an app gives the library (an Activity and its AudioManager), and the engine's part:
 * its callbacks into VoipAndroid's private methods. Everything a test starts is stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VoipTestBase {
	protected Activity activity;
	protected AudioManager audioManager;
	/**
	 * Every VoipAndroid made through newVoip, kept so stopEverything can end each one after the
	 * test, passed or failed.
	 */
	private final List<VoipAndroid> voips = new ArrayList<>();

	/**
	 * Runs before each test; setup() creates, starts and resumes the Activity so it can supply
	 * system services such as the AudioManager below.
	 */
	@Before
	public void setUpHost() {
		// VoipAndroid loads the engine that the audio devices call, as it does in an app
		VoipAndroid.setLogLevel(VoipAndroid.LOG_DEBUG);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	@After
	public void stopEverything() {
		// Each instance gets stopCall before uninit, the order in which an app ends a call and
		// then the library.
		for (VoipAndroid voip : voips) {
			voip.stopCall();
			voip.uninit();
		}
		// The audio device is read from its static field only after the instances are uninited; if
		// one is still set, its recording and playback are stopped too, so the next test starts
		// without them.
		VoipAudioDevice device = device();
		if (device != null) {
			device.stopRecord();
			device.stopPlay(false);
		}
	}

	/** A VoipAndroid made and inited as an app does. */
	protected VoipAndroid newVoip(String json) {
		// Same result as newVoip(json, true): made, recorded for cleanup, then inited with no
		// video capture.
		VoipAndroid voip = newVoip(json, false);
		voip.init(VoipAndroid.CPU_IPHONE6, null, 0);
		return voip;
	}

	/**
	 * With init false the caller can init later, for example with a VoipVideoCapture, and the
	 * instance is still recorded for cleanup.
	 */
	protected VoipAndroid newVoip(String json, boolean init) {
		VoipAndroid voip = new VoipAndroid(new Handler(Looper.getMainLooper()), activity, JSON.parseObject(json));
		voips.add(voip);
		if (init) {
			voip.init(VoipAndroid.CPU_IPHONE6, null, 0);
		}
		return voip;
	}

	static VoipConfig config(String json) {
		return new VoipConfig(JSON.parseObject(json));
	}

	/** The audio device that the library runs now. */
	static VoipAudioDevice device() {
		// A null target reads the static field; when no audio device is set the value is null and
		// so is the result.
		return (VoipAudioDevice) field(VoipAudioDevice.class, null, "instance");
	}

	/**
	 * getDeclaredField on the runtime class finds only fields declared by that exact class, not
	 * inherited ones; for those, use the three-argument form with the declaring class.
	 */
	static Object field(Object target, String name) {
		return field(target.getClass(), target, name);
	}

	static Object field(Class<?> type, Object target, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			// Reflection failures become AssertionError, so a renamed or missing field fails the
			// test without checked exceptions in test signatures.
			throw new AssertionError(e);
		}
	}

	/** The native engine calling back into VoipAndroid. */
	static void engine(VoipAndroid voip, String callback, Object... args) {
		try {
			// A method is matched by name and parameter count only, not by types; among overloads
			// with the same count, the first that getDeclaredMethods returns is called, and that
			// order is not fixed. Primitive parameters take boxed arguments, which invoke unboxes.
			for (Method method : VoipAndroid.class.getDeclaredMethods()) {
				if (method.getName().equals(callback) && method.getParameterCount() == args.length) {
					method.setAccessible(true);
					method.invoke(voip, args);
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			// InvocationTargetException is a ReflectiveOperationException too, so an exception
			// thrown inside the callback also ends up here.
			throw new AssertionError(e);
		}
		// Reached only when no method matched both name and count.
		throw new AssertionError("no callback " + callback);
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for at most 5 s. The final assert checks once more, so a condition
		// that turns true right at the deadline still passes and a false one fails the test
		// instead of hanging.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	static boolean logged(String text) {
		// Matches a substring of any message logged under the tag VOIP; ShadowLog holds the
		// current test's log.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VOIP")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	static VoipImage yv12(int width, int height, int y, int u, int v) {
		VoipImage image = new VoipImage();
		image.width = width;
		image.height = height;
		// 4:2:0 size: a 4x4 image gets 16 Y bytes plus two 4-byte chroma planes, 24 in all.
		image.data = new byte[width * height * 3 / 2];
		int size = width * height;
		java.util.Arrays.fill(image.data, 0, size, (byte) y);
		// YV12 puts V before U: bytes size to size+size/4 are V and the rest are U, so for 4x4, V
		// is 16..19 and U is 20..23.
		java.util.Arrays.fill(image.data, size, size + size / 4, (byte) v);
		java.util.Arrays.fill(image.data, size + size / 4, image.data.length, (byte) u);
		return image;
	}

	/** Every callback an app can register, each call noted as one line. */
	static class Events implements VoipAndroid.AudioCallback, VoipAndroid.VideoCallback,
			VoipAndroid.StreamMediaPlayerCallback, VoipAndroid.VideoMsgRecorderCallback,
			VoipAndroid.VideoMsgPlayerCallback, VoipAndroid.AudioMsgRecorderCallback,
			VoipAndroid.AudioMsgPlayerCallback, VoipVideoCapture.VideoCaptureCallback {
		/**
		 * Synchronized lists let callbacks on other threads add while the test thread reads them,
		 * as await does.
		 */
		final List<String> list = Collections.synchronizedList(new ArrayList<>());
		final List<VoipImage> images = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Counts audioIsWind calls only; volatile so a poll on the test thread sees the latest
		 * count.
		 */
		volatile int analyses;

		/**
		 * Exact match against a whole noted line, such as "wind true" or "frame 640x480 front=true
		 * angle=1 lift=0.25".
		 */
		boolean has(String event) {
			return list.contains(event);
		}

		/**
		 * Keeps the image itself so its pixels can be checked later, and notes the event by name;
		 * only the image callbacks add to both lists.
		 */
		private void image(String what, VoipImage image) {
			images.add(image);
			list.add(what);
		}

		public void audioIsWind(boolean isWind) { analyses++; list.add("wind " + isWind); }
		public void audioDB(int dB) { list.add("dB " + dB); }
		public void audioNotification(int code) { list.add("notification " + code); }
		public void remoteAudioChanged(boolean enable) { list.add("remote audio " + enable); }
		public void previewImage(VoipImage image) { image("preview", image); }
		public void decodedImage(VoipImage image) { image("decoded", image); }
		public void remoteVideoChanged(boolean enable) { list.add("remote video " + enable); }
		public void localVideoChanged(boolean enable) { list.add("local video " + enable); }
		public void streamMediaPlayerNotify(String url, int error) { list.add("stream " + url + " " + error); }
		public void streamMediaDecodedImage(VoipImage image) { image("stream image", image); }
		public void videoMsgRecorderNotify(int error) { list.add("video recorder " + error); }
		public void videoMsgData(byte[] data, int len, boolean tail) { list.add("video data " + len + " " + tail); }
		public void videoMsgFirstFrame(VoipImage image) { image("first frame", image); }
		public void videoMsgPlayerNotify(String file, int error) { list.add("video player " + file + " " + error); }
		public void videoMsgDecodedImage(VoipImage image) { image("video image", image); }
		public void audioMsgRecorderNotify(int error) { list.add("audio recorder " + error); }
		public void audioMsgData(byte[] data, int len, boolean head) { list.add("audio data " + len + " " + head); }
		public void audioMsgPlayerNotify(int error) { list.add("audio player " + error); }
		/**
		 * Frames are noted by size, facing, angle and lift; the bytes themselves are not kept.
		 */
		public void onVideoCaptureData(byte[] data, int width, int height, boolean front, int angle, float lift) {
			list.add("frame " + width + "x" + height + " front=" + front + " angle=" + angle + " lift=" + lift);
		}
	}
}
