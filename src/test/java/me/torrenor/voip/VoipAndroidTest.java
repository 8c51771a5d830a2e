/*
 * Robolectric tests that drive VoipAndroid through its public calls and then check the audio
 * devices, the AudioManager state, the SoundPool and the app callbacks. Engine behaviour is
 * reached in two ways: engine(...) fires a named engine callback with given arguments, and Events
 * records what the app would see. The tests read device() again after each start, because a new
 * start can build a different device object. Several tests only run calls to check they complete,
 * and then assert the fixed values these calls return here.
 */
package me.torrenor.voip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import me.torrenor.voip.VoipAndroid.MP3_TYPE;
import me.torrenor.voip.VoipAudioIO.AUDIO_DEVICE_TYPE;
import me.torrenor.voip.VoipAudioIO.AUDIO_IO_TYPE;

public class VoipAndroidTest extends VoipTestBase {

	/**
	 * Reads VoipAndroid's private audioEffect and then its soundPool by reflection; the value is
	 * null after the pool has been released, and it changes each time a new pool is built.
	 */
	private SoundPool soundPool(VoipAndroid voip) {
		return (SoundPool) field(field(voip, "audioEffect"), "soundPool");
	}

	/**
	 * The 16 bytes are never decoded. The provider makes every MediaPlayer source report 1000 ms,
	 * so idling the main looper for 2 s runs a file to its end.
	 */
	private File mediaFile() throws Exception {
		File file = File.createTempFile("voip", ".mp3");
		file.deleteOnExit();
		Files.write(file.toPath(), new byte[16]);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		return file;
	}

	@Test
	public void configComesFromJsonAndUpdateReachesTheAudioIO() {
		// Four keys are set; the remaining asserts check that every other field keeps its default.
		VoipAndroid voip = newVoip("{\"audioDevice\":1,\"audioMode\":0,\"audioFarendGain\":0.5,\"audioUseWebRTC\":true}");
		VoipConfig config = voip.getConfig();
		assertEquals(1, config.audioDevice);
		assertEquals(AudioManager.MODE_NORMAL, config.audioMode);
		assertEquals(0.5f, config.audioFarendGain, 0);
		assertEquals(1.0f, config.audioReceiverGain, 0);
		assertEquals(48000, config.hardwareSampleRate);
		// 48000 / 100 * 2 = 960 bytes and 16000 / 100 * 2 = 320 bytes for one 10 ms frame.
		assertEquals(960, config.getFrameSize(config.hardwareSampleRate));
		assertEquals(320, config.getFrameSize(16000));
		assertEquals(3, config.videoAngle);
		assertEquals(1, config.videoAngleBack);
		assertEquals(Build.MODEL, config.product);
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, new VoipConfig(null).audioMode);
		assertEquals(2, VoipConfig.loadLoaclJsonConfig(JSON.parseObject("{\"audioDevice\":2}")).audioDevice);

		// audioDevice 1 gives a Java device for the call; after updateConfig with audioDevice 0,
		// the next pipeline is OpenSL.
		voip.startAudioPipeline(activity, null, false);
		assertEquals(AUDIO_DEVICE_TYPE.JAVA, device().getDeviceType());
		voip.stopCall();

		voip.updateConfig(JSON.parseObject("{\"audioDevice\":0}"));
		// updateConfig replaces the whole config, so audioMode goes back to its default because
		// the new JSON lacks it.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, voip.getConfig().audioMode);
		// the new config turns WebRTC off, and the engine is told so
		assertTrue(logged("[setUseWebRTC] useRTC = false"));
		voip.startAudioPipeline(activity, null, false);
		assertEquals(AUDIO_DEVICE_TYPE.OPENSL, device().getDeviceType());
	}

	@Test
	public void secondInitAndEarlyUninitAreOnlyLogged() throws Exception {
		// With the false flag VoipAndroid is left uninitialised, so this uninit only logs.
		VoipAndroid voip = newVoip("{}", false);
		voip.uninit();
		assertTrue(logged("[VoipAndroid][uninit] not inited!"));

		Events events = new Events();
		voip.registerAudioCallback(events);
		voip.init(VoipAndroid.CPU_IPHONE5, null, 0);
		voip.init(VoipAndroid.CPU_IPHONE5, null, 0);
		assertTrue(logged("[VoipAndroid][init] already inited!"));
		// once inited, the engine's wind and dB analysis is polled for the app
		await(() -> events.analyses > 0);
		assertTrue(events.has("dB 0"));

		voip.uninit();
		// After uninit, the analysis polling stops: the count taken here is unchanged 100 ms
		// later, and the next init starts it again.
		int analyses = events.analyses;
		Thread.sleep(100);
		assertEquals(analyses, events.analyses);
		voip.init(VoipAndroid.CPU_IPHONE5, null, 0);
		await(() -> events.analyses > analyses);
	}

	@Test
	public void callRunsItsPipelinesAndStops() {
		VoipAndroid voip = newVoip("{}");
		voip.startCall("peer", VoipAndroid.VOIP_MODE_UDP);
		voip.startCall("peer", "audio sdp", "video sdp", 1, "rtmp://live", false);
		// The pipeline starts playing but not recording; recording follows setAudioRecvOnly and
		// stops again when it is set back to true.
		voip.startAudioPipeline(activity, new VoipAndroid.AudioParameter(32000, false, true), false);
		VoipAudioDevice device = device();
		assertTrue(device.isPlaying);
		assertFalse(device.isRecording);
		// A running call holds the communication mode with the speaker on; stopCall at the end
		// puts back MODE_NORMAL and turns the speaker off.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
		assertTrue(audioManager.isSpeakerphoneOn());
		voip.setAudioRecvOnly(false);
		assertTrue(device.isRecording);
		voip.setAudioRecvOnly(true);
		assertFalse(device.isRecording);

		// The calls from here to setQosParam only check that each completes during a live call;
		// the one value checked is a round-trip time of 0.
		voip.startVideoPipeline(new VoipAndroid.VideoParameter(500, false), null);
		voip.startVideoPipeline(null, new VoipAndroid.LiveVideoParameter(true, false, 0.3f, 0.1f, 0.1f, 800, 400, true));
		voip.setVideoRecvOnly(true);
		voip.updateObserverCountInGroupCall(3);
		voip.performerJoinInGroupCall(7);
		voip.performerQuitGroupCall(7);
		voip.setLocalWindow(VoipAndroid.WindowSizeLevel.SMALL, 1);
		voip.setRemoteWindow(VoipAndroid.WindowSizeLevel.LARGE);
		voip.holdVideoPipeline();
		voip.resumeVideoPipeline();
		voip.muteMicrophone();
		voip.unmuteMicrophone();
		voip.muteSpeaker();
		voip.unmuteSpeaker();
		voip.muteVoice();
		voip.unmuteVoice();
		voip.setGameMode(true);
		voip.enableProcessor(1, true);
		voip.setQosParam("{}");
		assertEquals(0, voip.getStatistics().rtt);

		voip.stopCall();
		assertFalse(device.isPlaying);
		assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
		assertFalse(audioManager.isSpeakerphoneOn());
	}

	@Test
	public void ringtoneMusicAndNotificationSounds() throws Exception {
		File file = mediaFile();
		Uri uri = Uri.fromFile(file);
		VoipAndroid voip = newVoip("{}");
		// a file that can't be read plays nothing, and the next one plays
		Uri missing = Uri.fromFile(new File(file.getPath() + ".gone"));
		// A missing file starts no device; stopMp3File on it must also complete before a real file
		// is tried.
		voip.playMp3File(activity, missing, file.getPath(), false, false, false, true, false, MP3_TYPE.RINGTONE);
		assertFalse(device().isPlaying);
		voip.stopMp3File(file.getPath());
		voip.playMp3File(activity, uri, file.getPath(), false, false, false, true, false, MP3_TYPE.RINGTONE);
		VoipAudioDevice ringtone = device();
		assertEquals(AUDIO_DEVICE_TYPE.MEDIA_PLAYER, ringtone.getDeviceType());
		assertEquals(AUDIO_IO_TYPE.RINGTONE, ringtone.getAudioIoType());
		// A ringtone switches the activity's volume keys to STREAM_MUSIC.
		assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
		assertTrue(ringtone.isPlaying);
		voip.pauseMp3();
		assertFalse(ringtone.isPlaying);
		voip.resumeMp3();
		assertTrue(ringtone.isPlaying);
		// the file ends and, not looping, stops the audio IO
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(ringtone.isPlaying);

		// With the fifth argument true, the music is still playing after twice the file length,
		// unlike the ringtone above.
		voip.playMp3File(activity, uri, file.getPath(), false, true, false, true, false);
		assertEquals(AUDIO_IO_TYPE.PLAYMUSIC, device().getAudioIoType());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(device().isPlaying);
		voip.stopMp3File(file.getPath());
		assertFalse(device().isPlaying);
		voip.playMp3File(activity, uri, file.getPath(), false, true, false, true, false, MP3_TYPE.MUSIC);
		voip.stopAllMp3Files();
		assertFalse(device().isPlaying);

		// A notification goes through the SoundPool and not an audio device. It plays only when
		// the load is reported complete, and no device is left playing.
		voip.playMp3File(activity, uri, file.getPath(), false, false, false, true, false, MP3_TYPE.NOTIFICATION);
		shadowOf(soundPool(voip)).notifyPathLoaded(file.getPath(), true);
		assertTrue(shadowOf(soundPool(voip)).wasPathPlayed(file.getPath()));
		assertFalse(device().isPlaying);

		// in a call the engine plays it and the call's audio goes on
		voip.startAudioPipeline(activity, null, false);
		VoipAudioDevice call = device();
		// During a call the same calls go to the engine, so the call's device object stays in
		// place and keeps playing.
		voip.playMp3File(activity, uri, file.getPath(), false, false, false, true, false, MP3_TYPE.RINGTONE);
		voip.pauseMp3();
		voip.stopMp3File(file.getPath());
		assertSame(call, device());
		assertTrue(call.isPlaying);
	}

	@Test
	public void audioEffectsPlayOnceLoadedAndAgainAfterRelease() {
		VoipAndroid voip = newVoip("{}");
		// Repeat true becomes loop -1, and the rate of 1.5 reaches SoundPool.play unchanged at
		// full volume.
		voip.playAudioEffect("/effects/ding.ogg", false, true, false, 1.5f);
		ShadowSoundPool pool = shadowOf(soundPool(voip));
		// Play runs in the load-complete listener, so nothing plays until notifyPathLoaded is
		// called.
		assertFalse(pool.wasPathPlayed("/effects/ding.ogg"));
		pool.notifyPathLoaded("/effects/ding.ogg", true);
		ShadowSoundPool.Playback playback = pool.getPathPlaybacks("/effects/ding.ogg").get(0);
		assertEquals(-1, playback.loop);
		assertEquals(1.5f, playback.rate, 0);
		assertEquals(1.0f, playback.leftVolume, 0);

		// releaseAudioEffect clears the pool. The next effect builds a new one, so its shadow must
		// be fetched again.
		voip.releaseAudioEffect();
		assertNull(soundPool(voip));
		voip.playAudioEffect("/effects/ding.ogg", false, false, false, 1.0f);
		pool = shadowOf(soundPool(voip));
		pool.notifyPathLoaded("/effects/ding.ogg", true);
		assertEquals(0, pool.getPathPlaybacks("/effects/ding.ogg").get(0).loop);

		voip.playAudioEffect("/effects/broken.ogg", false, false, false, 1.0f);
		// A failed load gives a non-zero status, which the listener skips.
		pool.notifyPathLoaded("/effects/broken.ogg", false);
		assertFalse(pool.wasPathPlayed("/effects/broken.ogg"));
	}

	@Test
	public void streamMediaPlaysAndReportsBack() {
		VoipAndroid voip = newVoip("{}");
		Events events = new Events();
		// Stream media runs on the VIDEO_MESSAGE audio IO type.
		voip.startPlayingStreamMedia(activity, "rtmp://stream", 3, events, false);
		VoipAudioDevice device = device();
		assertEquals(AUDIO_IO_TYPE.VIDEO_MESSAGE, device.getAudioIoType());
		assertTrue(device.isPlaying);

		// Six bytes hold a 2x2 YV12 frame: 4 luma bytes and 1 byte for each chroma plane. The
		// rotation argument 1 comes back as VIDEO_ROTATION_90, and 25 comes back as a facelift of
		// 0.1.
		engine(voip, "nativeCallbackStreamMediaDecodedImage", "rtmp://stream", new byte[6], 2, 2, true, false, 1, 25, 9);
		VoipImage image = events.images.get(0);
		assertEquals(2, image.width);
		assertTrue(image.isDarkness);
		assertEquals(VoipVideoRender.VIDEO_ROTATION_90, image.rotation);
		assertEquals(0.1f, image.facelift, 1e-6);
		// Status 3 reaches the callback and stops the device.
		engine(voip, "nativeCallbackStreamMediaPlayerNotify", "rtmp://stream", 3);
		assertTrue(events.has("stream rtmp://stream 3"));
		assertFalse(device.isPlaying);

		voip.stopPlayingStreamMedia("rtmp://stream");
		// After stopPlayingStreamMedia the callback for that URL is gone, so status 4 is not
		// recorded.
		engine(voip, "nativeCallbackStreamMediaPlayerNotify", "rtmp://stream", 4);
		assertFalse(events.has("stream rtmp://stream 4"));
	}

	@Test
	public void videoMessagesRecordAndPlayToEachCallback() {
		VoipAndroid voip = newVoip("{}");
		voip.setVideoMessageMaxDuration(10);
		// With the first flag true and two paths the call returns -1; with false and nulls it
		// returns 0, and recording can then start.
		assertEquals(-1, voip.prepareRecordingVideoMessage(true, "/src", "/avatar"));
		assertEquals(0, voip.prepareRecordingVideoMessage(false, null, null));
		Events recorder = new Events();
		voip.startRecordingVideoMessage("v.mp4", recorder);
		assertEquals(AUDIO_IO_TYPE.VIDEO_MESSAGE, device().getAudioIoType());
		assertTrue(device().isRecording);
		engine(voip, "nativeCallbackVideoMsgData", new byte[4], 4, true);
		engine(voip, "nativeCallbackVideoMsgFirstFrame", new byte[6], 2, 2, false, true, 0, 15, 0);
		// Recorder status 1 stops the recording device; status 2, after stopRecordingVideoMessage,
		// no longer reaches this callback.
		engine(voip, "nativeCallbackVideoMsgRecorderNotify", 1);
		assertFalse(device().isRecording);
		voip.stopRecordingVideoMessage();
		engine(voip, "nativeCallbackVideoMsgRecorderNotify", 2);
		assertEquals(Arrays.asList("video data 4 true", "first frame", "video recorder 1"), recorder.list);
		// The sixth argument of the first-frame callback sets isFrontCamera.
		assertTrue(recorder.images.get(0).isFrontCamera);
		voip.unprepareRecordingVideoMessage();

		Events first = new Events(), second = new Events();
		// Two players of the same file with separate callbacks: a frame for v.mp4 reaches both,
		// and a frame for other.mp4 reaches neither.
		voip.startPlayingVideoMessage(activity, "v.mp4", true, first, false);
		voip.startPlayingVideoMessage(activity, "v.mp4", false, second, false);
		assertTrue(device().isPlaying);
		engine(voip, "nativeCallbackVideoMsgDecodedImage", "v.mp4", new byte[6], 2, 2, false, false, 0, 15, 0);
		engine(voip, "nativeCallbackVideoMsgDecodedImage", "other.mp4", new byte[6], 2, 2, false, false, 0, 15, 0);
		assertEquals(1, first.images.size());
		assertEquals(1, second.images.size());
		// keeping the preview keeps the callback
		voip.stopPlayingVideoMessage("v.mp4", true, false, first);
		engine(voip, "nativeCallbackVideoMsgPlayerNotify", "v.mp4", 0);
		assertTrue(first.has("video player v.mp4 0") && second.has("video player v.mp4 0"));
		assertFalse(device().isPlaying);
		// Stopping with the second flag false and the third true drops the first callback, so
		// status 1 only reaches the second.
		voip.stopPlayingVideoMessage("v.mp4", false, true, first);
		engine(voip, "nativeCallbackVideoMsgPlayerNotify", "v.mp4", 1);
		assertFalse(first.has("video player v.mp4 1"));
		assertTrue(second.has("video player v.mp4 1"));

		// stopAll with false keeps the callbacks for the restart; stopAll with true drops them, so
		// status 3 reaches no one.
		voip.stopAllPlayingVideoMessage(false);
		voip.restartAllPlayingVideoMessage();
		engine(voip, "nativeCallbackVideoMsgPlayerNotify", "v.mp4", 2);
		assertTrue(second.has("video player v.mp4 2"));
		voip.stopAllPlayingVideoMessage(true);
		engine(voip, "nativeCallbackVideoMsgPlayerNotify", "v.mp4", 3);
		assertFalse(second.has("video player v.mp4 3"));

		Events none = new Events();
		// A null path is answered at once with status -2 on the given callback.
		voip.startPlayingVideoMessage(activity, null, true, none, false);
		assertEquals(Arrays.asList("video player null -2"), none.list);
		assertEquals(0, voip.getVideoMessageDuration("v.mp4"));
		assertFalse(VoipAndroid.createAvatarImageWithPicture("/t", "/p.jpg", "/src", "/avatar", ""));
		voip.changeAvatarTemplate("/avatar");
	}

	@Test
	public void audioMessagesRecordPlayAndRestartOnTheEarpiece() {
		VoipAndroid voip = newVoip("{}");
		Events events = new Events();
		voip.setAudioMessageMaxDuration(60);
		// Audio messages record on a Java device whatever audioDevice says.
		voip.startRecordingAudioMessage("a.amr", 1, events);
		assertEquals(AUDIO_IO_TYPE.AUDIO_MESSAGE, device().getAudioIoType());
		assertEquals(AUDIO_DEVICE_TYPE.JAVA, device().getDeviceType());
		assertTrue(device().isRecording);
		engine(voip, "nativeCallbackAudioMsgData", new byte[2], 2, true);
		engine(voip, "nativeCallbackAudioMsgRecorderNotify", 5);
		assertFalse(device().isRecording);
		voip.stopRecordingAudioMessage();
		assertEquals(Arrays.asList("audio data 2 true", "audio recorder 5"), events.list);

		voip.startPlayingAudioMessage(activity, "a.amr", events, false);
		VoipAudioDevice device = device();
		assertTrue(device.isPlaying);
		assertEquals(AudioManager.STREAM_MUSIC, device.getPlayerStreamType());
		// The earpiece switch rebuilds the same device object in place: it stays playing and moves
		// to STREAM_VOICE_CALL with communication mode and the speaker off.
		voip.setUseEarpiece(true);
		assertTrue(device.isPlaying);
		assertEquals(AudioManager.STREAM_VOICE_CALL, device.getPlayerStreamType());
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
		assertFalse(audioManager.isSpeakerphoneOn());
		// the restarted message still reports to its callback
		engine(voip, "nativeCallbackAudioMsgPlayerNotify", 0);
		assertTrue(events.has("audio player 0"));
		assertFalse(device.isPlaying);
		voip.stopPlayingAudioMessage();
		assertEquals(0, voip.getAudioMessageDuration("a.amr"));
	}

	@Test
	public void imagesFromYv12FramesAndEngineInformation() {
		VoipAndroid voip = newVoip("{}");
		// yv12 fills each plane with one value: Y 235, U 128, V 128 is BT.601 white, and Y 81, U
		// 90, V 240 is BT.601 red.
		Bitmap white = voip.createBitmapWithVoipImage(yv12(4, 4, 235, 128, 128));
		assertEquals(4, white.getWidth());
		assertEquals(Color.WHITE, white.getPixel(0, 0));
		VoipImage red = yv12(4, 4, 81, 90, 240);
		red.rotation = VoipVideoRender.VIDEO_ROTATION_90;
		red.facelift = 0.2f;
		Bitmap given = Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565);
		// For 4x4, 24 bytes fit the YV12 frame (16 + 4 + 4) and 32 bytes fit RGB_565 (16 pixels
		// times 2). A bitmap of the right size is returned as the same object.
		assertSame(given, voip.createBitmapWithVoipImage(red, new byte[24], new byte[32], given));
		assertEquals(Color.RED, given.getPixel(3, 3));
		// A 2x2 bitmap does not fit the 4x4 image, and null buffers are accepted; a red bitmap
		// still comes back.
		Bitmap other = voip.createBitmapWithVoipImage(red, null, null, Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565));
		assertEquals(Color.RED, other.getPixel(0, 0));

		voip.setGaussBlur(true, 3);
		voip.gaussBlurImage(red, 3);
		voip.gaussBlurImagePart(red, 3, 0, 0, 2, 2);
		voip.gaussBlurARGB(new byte[64], 3, 4, 4, 0, 0, 2, 2);
		byte[] turned = new byte[6];
		// The 3x2 source rows {1,2,3} and {4,5,6} turn clockwise into the 2x3 rows {4,1}, {5,2},
		// {6,3}.
		VoipAndroid.yuv_rotate90(turned, new byte[] {1, 2, 3, 4, 5, 6}, 3, 2, false);
		assertArrayEquals(new byte[] {4, 1, 5, 2, 6, 3}, turned);
		// Here getImage gives null, benchmark gives 0 and getVoipSdp gives two entries.
		assertNull(VoipAndroid.getImage("/image.jpg"));
		assertFalse(VoipAndroid.version().isEmpty());
		assertEquals(0, VoipAndroid.benchmark());
		assertEquals(2, VoipAndroid.getVoipSdp().length);
	}

	@Test
	public void faceBeautySettingsReachTheEngine() {
		VoipAndroid voip = newVoip("{}");
		// Only checks that each face-beauty setting is accepted; nothing is read back.
		voip.setFaceBeautyMode(VoipAndroid.FACEBEAUTY_WARM_YELLOW);
		voip.setFaceBeautyLightAndColor(50, 30);
		voip.setFaceBeautyTemplateStrength(70);
		voip.setFaceBeautyStrength(40);
		voip.setFaceBeautyMode(VoipAndroid.FACEBEAUTY_NONE);
	}

	@Test
	public void logLevelFiltersTheLog() {
		// WARNING lets w1 and e1 through, INFO then lets i2 through but not d2, and DISABLE drops
		// e3. The regex keeps only these test lines among the VOIP-tagged logs.
		VoipAndroid.setLogLevel(VoipAndroid.LOG_WARNING);
		VoipLog.d("d1");
		VoipLog.i("i1");
		VoipLog.w("w1");
		VoipLog.e("e1");
		VoipAndroid.setLogLevel(VoipAndroid.LOG_INFO);
		VoipLog.d("d2");
		VoipLog.i("i2");
		VoipAndroid.setLogLevel(VoipAndroid.LOG_DISABLE);
		VoipLog.e("e3");
		List<String> logged = ShadowLog.getLogsForTag("VOIP").stream().map(item -> item.msg)
				.filter(msg -> msg.matches("[diwe][0-9]")).collect(Collectors.toList());
		assertEquals(Arrays.asList("w1", "e1", "i2"), logged);
	}

	@Test
	public void engineCallbacksReachTheApp() {
		// Callbacks are delivered even though VoipAndroid is not initialised.
		VoipAndroid voip = newVoip("{}", false);
		Events events = new Events();
		voip.registerAudioCallback(events);
		voip.registerVideoCallback(events);
		engine(voip, "nativeCallbackRemoteAudioChanged", true);
		engine(voip, "nativeCallbackRemoteVideoChanged", false);
		engine(voip, "nativeCallbackLocalVideoChanged", true);
		engine(voip, "nativeCallbackAudioAnalysis", true, 42);
		// The first flag chooses preview or decoded. In the preview, 12 bytes hold a 4x2 YV12
		// frame (8 + 2 + 2), rotation 2 comes back as 180, 35 as a facelift of 0.2, and 7 as the
		// userId.
		engine(voip, "nativeCallbackVideoFrame", true, new byte[12], 4, 2, true, true, 2, 35, 7);
		engine(voip, "nativeCallbackVideoFrame", false, new byte[12], 4, 2, false, false, 0, 15, 0);
		assertEquals(Arrays.asList("remote audio true", "remote video false", "local video true", "wind true",
				"dB 42", "preview", "decoded"), events.list);
		VoipImage preview = events.images.get(0);
		assertEquals(4, preview.width);
		assertEquals(2, preview.height);
		assertTrue(preview.isFrontCamera);
		assertEquals(VoipVideoRender.VIDEO_ROTATION_180, preview.rotation);
		assertEquals(0.2f, preview.facelift, 1e-6);
		assertEquals(7, preview.userId);

		// the OpenSL device's errors come from the engine
		voip.startAudioPipeline(activity, null, false);
		((VoipAudioDeviceOpenSL) device()).jniCallback(-5);
		assertTrue(events.has("notification -5"));
		voip.stopCall();
		// a Java device that cannot run reports -2
		voip.updateConfig(JSON.parseObject("{\"audioDevice\":1,\"hardwareSampleRate\":1}"));
		voip.startAudioPipeline(activity, null, false);
		assertTrue(events.has("notification -2"));
	}
}
