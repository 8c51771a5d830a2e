package me.torrenor.voip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import me.torrenor.voip.VoipAudioIO.AUDIO_DEVICE_TYPE;
import me.torrenor.voip.VoipAudioIO.AUDIO_IO_TYPE;

/**
 * Tests for how audio devices, the AudioManager and audio focus are chosen and restored. They work
 * at three levels: through VoipAndroid, through VoipAudioIO, and straight on VoipAudioDevice and
 * VoipAudioManager. Device selection depends on the IO type, on the config and on the earpiece and
 * Bluetooth flags, and each test checks the outcome case by case. The tests that use the main
 * looper idle it by hand, because focus callbacks and volume fades only run when they are posted
 * to it.
 */
public class VoipAudioRoutingTest extends VoipTestBase {

	/**
	 * Sets the static config first, so it matches the config passed to getInstance.
	 */
	private static VoipAudioDevice get(AUDIO_IO_TYPE type, VoipConfig config, boolean earpiece, boolean bluetooth) {
		VoipAudioDevice.config = config;
		return VoipAudioDevice.getInstance(type, config, earpiece, bluetooth);
	}

	@Test
	public void earpieceBluetoothAndPauseThroughVoipAndroid() throws Exception {
		// Speaker on at the start. The earpiece turns it off and moves playback to
		// STREAM_VOICE_CALL while both directions keep running.
		VoipAndroid voip = newVoip("{}");
		voip.startAudioPipeline(activity, null, false);
		VoipAudioDevice device = device();
		assertTrue(audioManager.isSpeakerphoneOn());
		voip.setUseEarpiece(true);
		assertFalse(audioManager.isSpeakerphoneOn());
		assertEquals(AudioManager.STREAM_VOICE_CALL, device.getPlayerStreamType());
		assertTrue(device.isPlaying && device.isRecording);

		// With A2DP on, the Bluetooth switch moves playback to STREAM_MUSIC. This happens off the
		// calling thread, so the test waits for it, and SCO ends up on.
		audioManager.setBluetoothA2dpOn(true);
		voip.setBluetooth(true);
		await(() -> device.getPlayerStreamType() == AudioManager.STREAM_MUSIC);
		assertTrue(audioManager.isBluetoothScoOn());
		voip.resetSpecialAudioDevice(false);

		// disableAudioIO stops both directions, and enableAudioIO starts both again on the same
		// device.
		voip.disableAudioIO();
		assertFalse(device.isPlaying || device.isRecording);
		voip.enableAudioIO();
		assertTrue(device.isPlaying && device.isRecording);
	}

	@Test
	public void deviceTypeFollowsIoTypeAndConfigAndIsReusedOnlyForTheSame() {
		VoipConfig openSL = config("{\"audioDevice\":0}");
		VoipConfig java = config("{\"audioDevice\":2}");
		// A VOIP device follows audioDevice: 0 gives OpenSL and 2 gives Java. The same config
		// hands back the same object even when the earpiece flag changes.
		VoipAudioDevice voip = get(AUDIO_IO_TYPE.VOIP, openSL, false, false);
		assertEquals(AUDIO_DEVICE_TYPE.OPENSL, voip.getDeviceType());
		assertSame(voip, get(AUDIO_IO_TYPE.VOIP, openSL, true, false));
		voip.startPlay(null);
		// A different config builds a new device and stops the one that was playing.
		VoipAudioDevice javaVoip = get(AUDIO_IO_TYPE.VOIP, java, false, false);
		assertEquals(AUDIO_DEVICE_TYPE.JAVA, javaVoip.getDeviceType());
		assertFalse(voip.isPlaying);

		// Audio and video messages get separate Java devices even with an OpenSL config, while
		// ringtone, music and received messages use the MediaPlayer device.
		VoipAudioDevice audioMessage = get(AUDIO_IO_TYPE.AUDIO_MESSAGE, openSL, false, false);
		assertEquals(AUDIO_DEVICE_TYPE.JAVA, audioMessage.getDeviceType());
		assertNotSame(javaVoip, audioMessage);
		VoipAudioDevice videoMessage = get(AUDIO_IO_TYPE.VIDEO_MESSAGE, openSL, false, false);
		assertEquals(AUDIO_DEVICE_TYPE.JAVA, videoMessage.getDeviceType());
		assertNotSame(audioMessage, videoMessage);
		for (AUDIO_IO_TYPE type : Arrays.asList(AUDIO_IO_TYPE.RINGTONE, AUDIO_IO_TYPE.PLAYMUSIC, AUDIO_IO_TYPE.MESSAGERECV)) {
			assertEquals(AUDIO_DEVICE_TYPE.MEDIA_PLAYER, get(type, openSL, false, false).getDeviceType());
		}
		assertEquals(48000, videoMessage.playerSampleRateInHz);
		// With hardwareSampleRate 16000 the recorder frame is 16000 / 100 * 2 = 320 bytes.
		assertEquals(320, get(AUDIO_IO_TYPE.VOIP, config("{\"hardwareSampleRate\":16000}"), false, false).recorderFrameSize);
	}

	@Test
	public void streamTypesAndRecorderSourcesFollowEarpieceAndBluetooth() {
		VoipConfig java = config("{\"audioDevice\":1,\"audioStreamType\":4,\"audioRecordingPreset\":6}");
		// The ringtone stream type depends on the product and on the earpiece and Bluetooth flags;
		// the two cases asserted here give STREAM_RING and STREAM_MUSIC.
		assertEquals(AudioManager.STREAM_RING, get(AUDIO_IO_TYPE.RINGTONE, config("{\"product\":\"MI 5\"}"), false, false).playerStreamType);
		assertEquals(AudioManager.STREAM_MUSIC, get(AUDIO_IO_TYPE.RINGTONE, java, true, true).playerStreamType);
		// An audio message plays on STREAM_MUSIC unless the earpiece is used without Bluetooth,
		// which gives STREAM_VOICE_CALL and a recorder source of 0.
		assertEquals(AudioManager.STREAM_MUSIC, get(AUDIO_IO_TYPE.AUDIO_MESSAGE, java, false, false).playerStreamType);
		assertEquals(AudioManager.STREAM_MUSIC, get(AUDIO_IO_TYPE.AUDIO_MESSAGE, java, false, true).playerStreamType);
		assertEquals(AudioManager.STREAM_VOICE_CALL, get(AUDIO_IO_TYPE.AUDIO_MESSAGE, java, true, false).playerStreamType);
		assertEquals(0, get(AUDIO_IO_TYPE.AUDIO_MESSAGE, java, true, false).recorderAudioSource);

		// A Java VOIP device without the earpiece uses the configured stream 4 and source 6. With
		// the earpiece it uses VOICE_CALL and VOICE_COMMUNICATION, with or without Bluetooth.
		VoipAudioDevice device = get(AUDIO_IO_TYPE.VOIP, java, false, false);
		assertEquals(4, device.playerStreamType);
		assertEquals(6, device.recorderAudioSource);
		device = get(AUDIO_IO_TYPE.VOIP, java, true, false);
		assertEquals(AudioManager.STREAM_VOICE_CALL, device.playerStreamType);
		assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, device.recorderAudioSource);
		device = get(AUDIO_IO_TYPE.VOIP, java, true, true);
		assertEquals(AudioManager.STREAM_VOICE_CALL, device.playerStreamType);
		assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, device.recorderAudioSource);

		// An OpenSL VOIP device keeps 4 and 6 only without the earpiece. With the earpiece the
		// stream becomes 0 and the source 4, or source 3 on product "MI 2S". With earpiece and
		// Bluetooth it becomes stream 3 and source 1.
		VoipConfig openSL = config("{\"audioStreamType\":4,\"audioRecordingPreset\":6}");
		device = get(AUDIO_IO_TYPE.VOIP, openSL, false, false);
		assertEquals(4, device.playerStreamType);
		assertEquals(6, device.recorderAudioSource);
		device = get(AUDIO_IO_TYPE.VOIP, openSL, true, false);
		assertEquals(0, device.playerStreamType);
		assertEquals(4, device.recorderAudioSource);
		assertEquals(3, get(AUDIO_IO_TYPE.VOIP, config("{\"product\":\"MI 2S\"}"), true, false).recorderAudioSource);
		device = get(AUDIO_IO_TYPE.VOIP, openSL, true, true);
		assertEquals(3, device.playerStreamType);
		assertEquals(1, device.recorderAudioSource);
	}

	@Test
	public void pauseAndResumeRestartOnlyWhatRan() {
		VoipAudioDevice device = get(AUDIO_IO_TYPE.VOIP, config("{}"), false, false);
		// Pausing twice is the same as pausing once. Resume brings back only playback, because
		// recording was not running at the pause.
		device.startPlay(null);
		device.pause(false);
		device.pause(false);
		assertFalse(device.isPlaying);
		device.resume(null);
		assertTrue(device.isPlaying);
		assertFalse(device.isRecording);

		device.startRecord();
		device.pause(false);
		assertFalse(device.isPlaying || device.isRecording);
		device.resume(null);
		assertTrue(device.isPlaying && device.isRecording);

		// a stop while paused cancels the resume
		device.pause(false);
		device.stopPlay(false);
		device.resume(null);
		assertFalse(device.isPlaying || device.isRecording);
	}

	@Test
	public void javaDeviceReportsAFailedStartAndBadRecording() throws Exception {
		Events events = new Events();
		// A sample rate of 1 makes both startPlay and startRecord return -2, and each failure is
		// reported once.
		VoipAudioDevice device = get(AUDIO_IO_TYPE.AUDIO_MESSAGE, config("{\"hardwareSampleRate\":1}"), false, false);
		device.setAudioCallback(events);
		assertEquals(-2, device.startPlay(null));
		assertEquals(-2, device.startRecord());
		assertEquals(Arrays.asList("notification -2", "notification -2"), events.list);
		assertFalse(device.isPlaying || device.isRecording);

		events.list.clear();
		// The source returns half of each requested read, so reads come back short.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				return size / 2;
			}
		});
		try {
			device = get(AUDIO_IO_TYPE.VIDEO_MESSAGE, config("{}"), false, false);
			device.setAudioCallback(events);
			assertEquals(0, device.startRecord());
			// Short reads still let startRecord return 0 but are reported as -4. The extra 50 ms
			// shows that only one such report has been made.
			await(() -> events.has("notification -4"));
			Thread.sleep(50);
			device.stopRecord();
			assertEquals(Arrays.asList("notification -4"), events.list);
		} finally {
			// Cleared in finally so that later tests read from the default record source.
			ShadowAudioRecord.clearSource();
		}
	}

	@Test
	public void localTestFilesFeedTheJavaAndMediaPlayerDevices() throws Exception {
		File file = File.createTempFile("voip", ".pcm");
		file.deleteOnExit();
		byte[] pcm = new byte[320];
		Arrays.fill(pcm, (byte) 7);
		Files.write(file.toPath(), pcm);

		List<Byte> written = new ArrayList<>();
		// Only the first write is kept. The listener runs on the playback thread, so the list is
		// locked on both sides.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			synchronized (written) {
				if (written.isEmpty()) {
					for (byte b : data) {
						written.add(b);
					}
				}
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			VoipAudioDevice java = get(AUDIO_IO_TYPE.AUDIO_MESSAGE, config("{}"), false, false);
			java.setLocalTestFile(true, file.getPath());
			java.startPlay(null);
			await(() -> {
				synchronized (written) {
					return !written.isEmpty();
				}
			});
			java.stopPlay(false);
			// The first write is one 48 kHz frame of 960 bytes: the 320 file bytes of 7, then
			// zeros from byte 320 on.
			assertEquals(960, written.size());
			assertEquals(7, (int) written.get(319));
			assertEquals(0, (int) written.get(320));
		} finally {
			// Removed in finally so that the listener does not outlive this test.
			ShadowAudioTrack.removeAudioDataListener(listener);
		}

		// The MediaPlayer device also accepts the local file and starts playing it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		VoipAudioDevice mediaPlayer = get(AUDIO_IO_TYPE.PLAYMUSIC, config("{}"), false, false);
		mediaPlayer.setLocalTestFile(true, file.getPath());
		mediaPlayer.startPlay(null);
		assertTrue(mediaPlayer.isPlaying);
	}

	@Test
	public void audioModeFollowsTheIoTypeAndIsRestored() throws Exception {
		VoipAudioManager manager = new VoipAudioManager(null, audioManager);
		VoipConfig config = config("{\"audioMode\":1}");
		VoipAudioManager.config = config;
		// The state is stored here while it is still MODE_NORMAL with speaker and SCO off;
		// restoreAudioModeAndRoute later goes back to it.
		manager.storeAudioModeAndRoute();
		// An audio message on the earpiece takes communication mode with the speaker off. Without
		// the earpiece it takes MODE_NORMAL with the speaker on.
		manager.setAudioModeAndRoute(AUDIO_IO_TYPE.AUDIO_MESSAGE, config, true, false);
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
		assertFalse(audioManager.isSpeakerphoneOn());
		assertFalse(manager.ifChangedAudioMode());
		manager.setAudioModeAndRoute(AUDIO_IO_TYPE.AUDIO_MESSAGE, config, false, false);
		assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
		assertTrue(audioManager.isSpeakerphoneOn());
		// VOIP uses the configured audioMode 1, music with a wired headset goes to MODE_NORMAL,
		// and VOIP over Bluetooth uses communication mode with SCO on and the speaker off.
		manager.setAudioModeAndRoute(AUDIO_IO_TYPE.VOIP, config, false, false);
		assertEquals(1, audioManager.getMode());
		audioManager.setWiredHeadsetOn(true);
		manager.setAudioModeAndRoute(AUDIO_IO_TYPE.PLAYMUSIC, config, true, false);
		assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
		manager.setAudioModeAndRoute(AUDIO_IO_TYPE.VOIP, config, false, true);
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
		assertTrue(audioManager.isBluetoothScoOn());
		assertFalse(audioManager.isSpeakerphoneOn());

		// A mode set outside to MODE_IN_CALL is left alone and reported by ifChangedAudioMode, and
		// resetSpecailAudioMode(false) does not change it either.
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		manager.setAudioModeAndRoute(AUDIO_IO_TYPE.AUDIO_MESSAGE, config, false, false);
		assertEquals(AudioManager.MODE_IN_CALL, audioManager.getMode());
		assertTrue(manager.ifChangedAudioMode());
		manager.resetSpecailAudioMode(false);
		assertEquals(AudioManager.MODE_IN_CALL, audioManager.getMode());

		manager.restoreAudioModeAndRoute();
		assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
		assertFalse(audioManager.isSpeakerphoneOn());
		assertFalse(audioManager.isBluetoothScoOn());

		// the next Bluetooth call starts SCO again, and SCO turned off and at once on stays on
		manager.setAudioModeAndRoute(AUDIO_IO_TYPE.VOIP, config, false, true);
		assertTrue(audioManager.isBluetoothScoOn());
		manager.setScoRecordRoute(false);
		manager.setScoRecordRoute(true);
		Thread.sleep(400);
		assertTrue(audioManager.isBluetoothScoOn());
	}

	@Test
	public void audioFocusIsCountedAndAbandonedLate() throws Exception {
		VoipAudioManager manager = new VoipAudioManager(null, audioManager);
		// VOIP needs focus and MESSAGERECV does not. Both requests succeed, and the last one asks
		// for AUDIOFOCUS_GAIN_TRANSIENT.
		assertTrue(manager.ifneedrequestAudioFocus(AUDIO_IO_TYPE.VOIP));
		assertFalse(manager.ifneedrequestAudioFocus(AUDIO_IO_TYPE.MESSAGERECV));
		assertTrue(manager.requestAudioFocus(AUDIO_IO_TYPE.RINGTONE, activity));
		assertTrue(manager.requestAudioFocus(AUDIO_IO_TYPE.VOIP, activity));
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
		// Requests are counted. The first abandon of two still holds focus 2.5 s later, and the
		// second abandon lets it go only later, so the test waits for it.
		manager.abandonAudioFocus();
		Thread.sleep(2500);
		assertTrue(manager.isGotFocus());
		assertNull(shadowOf(audioManager).getLastAbandonedAudioFocusListener());
		manager.abandonAudioFocus();
		assertTrue(manager.isGotFocus());
		await(() -> !manager.isGotFocus() && shadowOf(audioManager).getLastAbandonedAudioFocusListener() != null);

		// A refused request returns false and leaves no focus held.
		shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		assertFalse(manager.requestAudioFocus(AUDIO_IO_TYPE.VOIP, activity));
		assertFalse(manager.isGotFocus());
	}

	@Test
	public void focusChangesFadeTheVolumeAndPauseOrResume() {
		List<String> calls = new ArrayList<>();
		VoipAudioManager manager = new VoipAudioManager(new VoipAudioManager.VoipAudioFocusChangeCallback() {
			public void audioFocusLossProcess() { calls.add("loss"); }
			public void audioFocusLossTransientProcess() { calls.add("transient loss"); }
			public void audioFocusGainProcess() { calls.add("gain"); }
		}, audioManager);
		manager.setAudioIOandStreamType(AUDIO_IO_TYPE.PLAYMUSIC, AudioManager.STREAM_MUSIC);
		manager.requestAudioFocus(AUDIO_IO_TYPE.PLAYMUSIC, activity);
		AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());

		// Ducking lowers the music volume by 2 at each 10 ms step, from 15 through 13, 11 and 9,
		// and stops at 7.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		List<Integer> volumes = new ArrayList<>();
		looper.idle();
		for (int i = 0; i < 5; i++) {
			volumes.add(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			looper.idleFor(Duration.ofMillis(10));
		}
		assertEquals(Arrays.asList(13, 11, 9, 7, 7), volumes);
		// Regaining focus raises it again by 2 per step until 15. Neither ducking nor this regain
		// calls the app callback.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		volumes.clear();
		looper.idle();
		for (int i = 0; i < 5; i++) {
			volumes.add(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			looper.idleFor(Duration.ofMillis(10));
		}
		assertEquals(Arrays.asList(9, 11, 13, 15, 15), volumes);
		assertTrue(calls.isEmpty());

		// Transient loss, gain, loss and gain each reach their callback in order once the looper
		// runs, and the volume stays at 15.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		looper.idle();
		assertEquals(Arrays.asList("transient loss", "gain", "loss", "gain"), calls);
		assertEquals(15, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void focusLossPausesTheCallAndRegainResumesIt() {
		VoipAndroid voip = newVoip("{}");
		voip.startAudioPipeline(activity, null, false);
		VoipAudioDevice device = device();
		AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
		// Through VoipAndroid, a transient loss pauses both directions and the gain resumes both.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(device.isPlaying || device.isRecording);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(device.isPlaying && device.isRecording);
	}

	@Test
	public void audioIoStartAndStopRules() {
		VoipConfig config = config("{}");
		VoipAudioIO io = new VoipAudioIO(audioManager, config, activity);
		// A recording start with no device yet has no effect: the VOIP device then plays but does
		// not record.
		io.startRecording(AUDIO_IO_TYPE.VOIP);
		int[] sources = new int[1];
		VoipAudioIO.VoipAudioDataSourceSetter setter = device -> sources[0]++;
		io.startPlaying(activity, AUDIO_IO_TYPE.VOIP, setter, false);
		VoipAudioDevice voip = device();
		assertTrue(voip.isPlaying);
		assertFalse(voip.isRecording);
		// A second start of the same IO type keeps the device and does not call the setter again,
		// so the count stays 1.
		io.startPlaying(activity, AUDIO_IO_TYPE.VOIP, setter, false);
		assertEquals(1, sources[0]);
		io.startRecording(AUDIO_IO_TYPE.VOIP);
		assertTrue(voip.isRecording);
		io.stopRecording();

		// Another IO type calls the setter, stops the VOIP device and builds a new one. Stopping
		// it brings back MODE_NORMAL.
		io.startPlaying(activity, AUDIO_IO_TYPE.AUDIO_MESSAGE, setter, false);
		assertEquals(2, sources[0]);
		assertFalse(voip.isPlaying);
		assertEquals(AUDIO_IO_TYPE.AUDIO_MESSAGE, device().getAudioIoType());
		assertTrue(device().isPlaying);
		io.stopPlaying();
		assertFalse(device().isPlaying);
		assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
	}

	@Test
	public void speakerGainFollowsGameModeThenEarpieceThenFarEnd() {
		VoipConfig config = config("{\"audioFarendGainGame\":4,\"audioHeadsetGain\":3,\"audioReceiverGain\":2,\"audioFarendGain\":1}");
		VoipAudioIO io = new VoipAudioIO(audioManager, config, activity);
		// Game mode gives audioFarendGainGame (4), and false gives audioFarendGain (1). Before
		// playback, null also gives 4.
		assertEquals(1f, io.getSpeakerGain(false), 0);
		assertEquals(4f, io.getSpeakerGain(true), 0);
		assertEquals(4f, io.getSpeakerGain(null), 0);
		io.startPlaying(activity, AUDIO_IO_TYPE.VOIP, null, true);
		// During earpiece VOIP the receiver gain (2) applies, and with a wired headset null gives
		// the headset gain (3).
		assertEquals(2f, io.getSpeakerGain(false), 0);
		audioManager.setWiredHeadsetOn(true);
		assertEquals(3f, io.getSpeakerGain(null), 0);
		audioManager.setWiredHeadsetOn(false);
		io.stopPlaying();

		// Changing product on the live config affects the next start: "Honor3" on the earpiece
		// gives 0.5.
		config.product = "Honor3";
		io.startPlaying(activity, AUDIO_IO_TYPE.VOIP, null, true);
		assertEquals(0.5f, io.getSpeakerGain(null), 0);
		io.stopPlaying();
	}

	@Test
	public void earpieceSwitchRebuildsOnlyAPlayingDevice() {
		VoipAudioIO io = new VoipAudioIO(audioManager, config("{}"), activity);
		// With nothing playing, the earpiece switch returns NONE. Setting the value it already has
		// also returns NONE.
		assertEquals(AUDIO_IO_TYPE.NONE, io.setUseEarpiece(true));
		io.startPlaying(activity, AUDIO_IO_TYPE.VOIP, null, false);
		VoipAudioDevice device = device();
		assertEquals(AUDIO_IO_TYPE.NONE, io.setUseEarpiece(false));
		// A real switch returns the playing IO type and rebuilds the same device on stream 0 in
		// communication mode, still playing.
		assertEquals(AUDIO_IO_TYPE.VOIP, io.setUseEarpiece(true));
		assertEquals(0, device.getPlayerStreamType());
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
		assertTrue(device.isPlaying);
		io.stopPlaying();
	}
}
