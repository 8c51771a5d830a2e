/*
 * Tests VoipVideoCapture against Robolectric's camera shadows, and VoipVideoRender's frame queue.
 * Each capture test opens the front camera through start(), which also fires the preview surface's
 * surfaceCreated callbacks, then feeds preview buffers by hand and checks what reaches the Events
 * receiver or which camera parameters were chosen. setCameraParameter seeds the supported sizes or
 * fps ranges before a start. After every test the capture is stopped and the shadow camera info
 * cleared, and looping cases stop their own capture before the next start.
 */
package me.torrenor.voip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

public class VoipVideoTest extends VoipTestBase {
	private final Events events = new Events();
	private VoipVideoCapture capture;
	private FrameLayout preview;

	@After
	public void stopCamera() {
		if (capture != null) {
			capture.stop();
		}
		// Clears the camera info Robolectric holds, so cameras from one test are not seen by the
		// next.
		ShadowCamera.clearCameraInfo();
	}

	/**
	 * Writes a raw parameter string such as "320x240,640x480" into the camera's parameters and
	 * releases the camera; the tests rely on the value still being there when start() opens that
	 * camera again. The facing constant is used as the camera id.
	 */
	private static void setCameraParameter(int id, String key, String value) {
		Camera camera = Camera.open(id);
		Camera.Parameters parameters = camera.getParameters();
		parameters.set(key, value);
		camera.setParameters(parameters);
		camera.release();
	}

	/** Starts the capture on the front camera as an app does, and creates its preview surface. */
	private Camera start(VoipVideoCapture.CaptureParam param) {
		preview = new FrameLayout(activity);
		activity.setContentView(preview);
		capture = new VoipVideoCapture(events, param);
		// 0 is the success code; true asks for the front camera.
		assertEquals(0, capture.start(true, config("{}"), preview));
		SurfaceView surface = (SurfaceView) preview.getChildAt(0);
		// The shadow holder calls no callbacks by itself, so surfaceCreated is delivered here;
		// only then is the preview expected to run.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		return (Camera) field(capture, "camera");
	}

	@Test
	public void captureStartsOnceHandsFramesOnAndStops() {
		Camera camera = start(null);
		assertTrue(shadowOf(camera).isPreviewing());
		// A second start on a running capture returns -1.
		assertEquals(-1, capture.start(false, config("{}"), preview));
		capture.setRotationOffset(2);
		capture.setFaceLift(0.25f);
		// 640*480*3/2 = 460800 bytes matches the 640x480 preview, so this frame is reported; with
		// rotation offset 2 its angle is 1.
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		// a buffer of another size goes back to the camera unused
		shadowOf(camera).invokePreviewCallback(new byte[10]);
		// While paused the frame is dropped, so only two frames reach the list; after resume with
		// offset 0 the angle is 3.
		capture.pause();
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		capture.resume();
		capture.setRotationOffset(0);
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertEquals(Arrays.asList("frame 640x480 front=true angle=1 lift=0.25",
				"frame 640x480 front=true angle=3 lift=0.25"), events.list);
		// Counts every buffer the capture has added to the camera so far, including any added when
		// the preview started.
		assertEquals(7, shadowOf(camera).getAddedCallbackBuffers().size());

		capture.stop();
		// stop releases the camera and removes the SurfaceView; capture is set to null so the
		// @After method does not stop it again.
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(0, preview.getChildCount());
		capture = null;
	}

	@Test
	public void capturedFramesReachTheEngineThroughVoipAndroid() {
		// Made without init so the capture can be built with this VoipAndroid as its receiver
		// before init takes the capture.
		VoipAndroid voip = newVoip("{}", false);
		capture = new VoipVideoCapture(voip, null);
		voip.init(VoipAndroid.CPU_IPHONE6, capture, 0);
		preview = new FrameLayout(activity);
		// The back camera starts here with no content view and no surfaceCreated, and its focus
		// mode is already set.
		assertEquals(0, capture.start(false, voip.getConfig(), preview));
		Camera camera = (Camera) field(capture, "camera");
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera.getParameters().getFocusMode());
		// No assertion: calling onPreviewFrame directly checks that a full frame passes through
		// VoipAndroid without throwing.
		capture.onPreviewFrame(new byte[640 * 480 * 3 / 2], camera);
	}

	@Test
	public void disabledCamerasAreRefused() {
		DevicePolicyManager policy = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(activity, "Admin");
		shadowOf(policy).setActiveAdmin(admin);
		// With the camera disabled by policy, start returns -2; the policy is enabled again
		// afterwards.
		policy.setCameraDisabled(admin, true);
		VoipVideoCapture refused = new VoipVideoCapture(events, null);
		assertEquals(-2, refused.start(true, config("{}"), new FrameLayout(activity)));
		policy.setCameraDisabled(admin, false);
	}

	@Test
	public void previewSizeIsExactThenDoubleThenOneSideThenClosest() {
		// Target 640x480: an exact size wins, then 1280x960 (both sides doubled), then a size
		// sharing one side, here height 480. Otherwise the expected picks fit the nearest pixel
		// count: 300x1000 = 300000 against 307200, nearer than 800x400 = 320000.
		String[][] cases = {
				{"320x240,640x480,1280x960", "640x480"},
				{"320x240,1280x960,640x360", "1280x960"},
				{"800x480,320x240,640x360", "800x480"},
				{"176x144,320x240,1024x768", "320x240"},
				{"1920x1080,1024x768,800x600", "800x600"},
				{"1920x200,800x400,300x1000", "300x1000"},
		};
		for (String[] sizes : cases) {
			setCameraParameter(Camera.CameraInfo.CAMERA_FACING_FRONT, "preview-size-values", sizes[0]);
			Camera.Size size = start(new VoipVideoCapture.CaptureParam(640, 480)).getParameters().getPreviewSize();
			// The supported-size list is the failure message, naming the case that failed.
			assertEquals(sizes[0], sizes[1], size.width + "x" + size.height);
			// Each case stops its capture so the next start can open the camera again.
			capture.stop();
		}
	}

	@Test
	public void fpsRangeReachesTheTargetWithTheBestMinimum() {
		// Values are thousandths of a frame per second. Ranges whose maximum reaches 30000 are
		// chosen over the rest; among several, 20000 beats 25000 but 15000 beats 10000, so neither
		// the lowest nor the highest minimum always wins. If none reaches 30000, the range with
		// the highest maximum is expected.
		String[][] cases = {
				{"(15000,15000),(10000,30000)", "10000,30000"},
				{"(5000,15000),(10000,20000),(20000,30000),(25000,30000)", "20000,30000"},
				{"(15000,30000),(10000,30000)", "15000,30000"},
				{"(5000,10000),(8000,15000),(7000,12000)", "8000,15000"},
		};
		for (String[] ranges : cases) {
			setCameraParameter(Camera.CameraInfo.CAMERA_FACING_FRONT, "preview-fps-range-values", ranges[0]);
			int[] range = new int[2];
			start(null).getParameters().getPreviewFpsRange(range);
			assertEquals(ranges[0], ranges[1], range[0] + "," + range[1]);
			capture.stop();
		}
	}

	@Test
	public void renderKeepsAShortJitterBufferAndRedrawsTheLastFrame() {
		// The GL callbacks are called by hand with null arguments and a 320x240 surface.
		VoipVideoRender render = new VoipVideoRender(activity, true, "remote");
		render.onSurfaceCreated(null, null);
		render.onSurfaceChanged(null, 320, 240);
		render.setMirror(false);
		// Eleven frames, userId 0 to 10: the queue keeps at most six and drops the oldest, so 5 to
		// 10 remain.
		for (int i = 0; i < 11; i++) {
			VoipImage frame = yv12(2, 2, 16, 128, 128);
			frame.userId = i;
			render.pushVideoFrame(frame);
		}
		List<?> queued = (List<?>) field(render, "jitterBufs");
		assertEquals(6, queued.size());
		assertEquals(5, ((VoipImage) queued.get(0)).userId);

		long start = System.currentTimeMillis();
		// Seven draws empty the six queued frames; lastFrame then holds the newest, userId 10, for
		// redrawing.
		for (int i = 0; i < 7; i++) {
			render.onDrawFrame(null);
		}
		// drawn at 20 fps: the six later frames wait 50 ms each
		assertTrue(System.currentTimeMillis() - start >= 280);
		assertTrue(queued.isEmpty());
		assertEquals(10, ((VoipImage) field(render, "lastFrame")).userId);
	}
}
