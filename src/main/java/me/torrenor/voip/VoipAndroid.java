/*
 * Wraps a native VoIP engine for Android, putting Java-side audio devices, video capture,
 * orientation tracking and user callbacks around a native context handle. The static initializer
 * loads the libraries and an optional test audio config. The constructor builds the config and
 * audio helpers, and init creates the native callback and context that most native calls take as
 * their first argument; uninit tears both down. Calls, MP3 playback, stream media and audio or
 * video messages share one audio IO object, and the inAudioCall flag, read and written under its
 * lock, decides whether sound goes through the native call pipeline or straight to the device.
 * Native events return through the nativeCallback methods, which rebuild VoipImage frames and pass
 * them to the registered callbacks; captured camera frames go the other way through
 * onVideoCaptureData.
 */
package me.torrenor.voip;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.OrientationEventListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import me.torrenor.voip.VoipAudioIO.AUDIO_IO_TYPE;
import me.torrenor.voip.VoipAudioIO.ClearAudioCacheCallback;
import me.torrenor.voip.VoipVideoCapture.VideoCaptureCallback;

public class VoipAndroid implements VideoCaptureCallback, ClearAudioCacheCallback
{
	// 设备CPU类型
	public static final int CPU_IPHONE4 = 0;
	/**
	 * Values for the cpuType argument, which init passes unchanged to createContext.
	 */
	public static final int CPU_IPHONE4S = 1;
	public static final int CPU_IPHONE5 = 2;
	public static final int CPU_IPHONE5S = 3;
	public static final int CPU_IPHONE6 = 4;

	// 通话模式
	public static final int VOIP_MODE_COMPATIBLE = 0;
	/**
	 * Values for the mode argument of startCall(remote, mode), which goes straight to the native
	 * startVoipCall.
	 */
	public static final int VOIP_MODE_UDP = 1;
	public static final int VOIP_MODE_UDPLUS = 2;

	// 美颜模式
	public static final int FACEBEAUTY_NONE = 0;
	/**
	 * Values for setFaceBeautyMode, which forwards them unchanged to the native setter.
	 */
	public static final int FACEBEAUTY_CLASSIC = 1;
	public static final int FACEBEAUTY_WARM_YELLOW = 2;
	public static final int FACEBEAUTY_SIMPLE_ELEGANT = 3;
	public static final int FACEBEAUTY_COLD_COOL = 4;
	public static final int FACEBEAUTY_BLACK_WHITE = 5;
	
	// log
	public static final int LOG_DISABLE = -1;
	/**
	 * Levels for setLogLevel, which stores them in VoipLog.logLevel and also hands them to the
	 * native logger.
	 */
	public static final int LOG_ERROR = 0;
	public static final int LOG_WARNING = 1;
	public static final int LOG_INFO = 2;
	public static final int LOG_DEBUG = 3;

	// Video Callback
	public static interface VideoCallback
	{
		/**
		 * Receives local camera frames; decodedImage receives remote frames.
		 * nativeCallbackVideoFrame picks between the two by its isLocal flag.
		 */
		public void previewImage(VoipImage image);

		public void decodedImage(VoipImage image);

        public void remoteVideoChanged(boolean enable);

		public void localVideoChanged(boolean enable);
	}

	public static interface AudioCallback
	{
		/**
		 * Wind and decibel reports arrive from two sources: the ThreadCallback polling loop and
		 * nativeCallbackAudioAnalysis.
		 */
		public void audioIsWind(boolean isWind);

		public void audioDB(int dB);
		
		public void audioNotification(int code);
		
		public void remoteAudioChanged(boolean enable);
		
    }
	
	/**
	 * Guards init and uninit, so a repeated init or an uninit without init only logs an error and
	 * changes nothing.
	 */
	private boolean inited = false;
	/**
	 * Native engine handle returned by createContext. It is 0 before init and after uninit, and
	 * onClearAudioCache skips its native call while it is 0.
	 */
	private long context = 0;
	/**
	 * Handle from createContextCallback. It is passed into createContext and destroyed only after
	 * the context during uninit.
	 */
	private long contextCallback;
	private Handler handler;
	/**
	 * Set by loadVoipLibrary when a test library exists on external storage. Loading is then put
	 * off until the constructor, because that path needs a Context.
	 */
	static private boolean loadSdcardLibrary = false;
	/**
	 * True when audio_config.json was found and parsed. The constructor and updateConfig then
	 * ignore the caller's JSON in favour of that file.
	 */
	static private boolean loadSdcardAudioConfig = false;
	private VoipAudioIO audioIO;
	private VoipAudioEffect audioEffect;
	private VoipVideoCapture videoCapture;
	/**
	 * Last angle reported by the orientation listener, in degrees. It is written on the listener's
	 * callback and read by onVideoCaptureData to weight the face-lift value.
	 */
	private int deviceOrientation = 0;
	/**
	 * True between startAudioPipeline and stopCall (or stopAudioPipeline). Media methods read it
	 * under inAudioCallLock to choose between the native call mixer and the plain audio device.
	 */
	private boolean inAudioCall = false;
	private ReentrantLock inAudioCallLock = new ReentrantLock();
	AudioManager audioManager = null;
	
	/**
	 * Static, so the user-agent proxy is set at most once per process, however many instances
	 * start calls.
	 */
	static private boolean hasSetUserAgent = false;

	// User Callback
	private AudioCallback audioCallback = null;
	private VideoCallback videoCallback = null;
	private ThreadCallback threadCallback;
	/**
	 * Polling thread started by init and stopped by uninit. It asks the native context for wind
	 * and decibel readings and forwards them to audioCallback.
	 */
	private class ThreadCallback extends Thread
	{
		/**
		 * Set by uninit to end the run loop. uninit then joins the thread and replaces it, because
		 * a Java Thread cannot be started twice.
		 */
		public Boolean toStop = false;
		public ThreadCallback(){
			super();
			this.toStop = false;
		}
		public void run()
		{
			int n = 0;
			while (!toStop)
			{
				// The counter goes up once per 15 ms sleep. On reaching three with a callback
				// registered, the thread queries both values and resets the counter to zero; the
				// reset happens only after such a report.
				if (n == 3 && audioCallback != null)
				{
					audioCallback.audioIsWind(audioIsWind());
					audioCallback.audioDB(audioDB());
					n = 0;
				}

				try {
					Thread.sleep(15);
					n++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	// Media Player&Recorder Callback
	private StreamMediaPlayerCallback streamMediaPlayerCallback = null;

	/**
	 * Set by stopAllPlayingVideoMessage and cleared by restartAllPlayingVideoMessage. While it is
	 * set, startPlayingVideoMessage still records callbacks but issues no native start.
	 */
	private boolean videoMsgAllStopped = false;
	/**
	 * Maps each video message file name to the callbacks watching it. Guarded by
	 * videoMsgPlayerCallbacksLock, because native notify and decoded-image callbacks walk it as
	 * well.
	 */
	private Map<String, List<VideoMsgPlayerCallback>> videoMsgPlayerCallbacks = new HashMap<String, List<VideoMsgPlayerCallback>>();
	private ReentrantLock videoMsgPlayerCallbacksLock = new ReentrantLock();
	private VideoMsgRecorderCallback videoMsgRecorderCallback = null;
	private AudioMsgRecorderCallback audioMsgRecorderCallback = null;
	private AudioMsgPlayerCallback audioMsgPlayerCallback = null;
	/**
	 * Remembered by startPlayingAudioMessage so setUseEarpiece can restart the same message after
	 * a route change.
	 */
	private String audioMsgFileName = null;
	private VoipConfig config = null;
	private OrientationEventListener orientationListener;

	// User Params
	private static final String sdcardSoPath = "/sdcard/libvoip_android.so";
	/**
	 * Parsed test audio config from external storage, or null. It is loaded once in the static
	 * initializer.
	 */
	private static JSONObject localAudioConfig = null;
	private static final String audioConfigPath = "/sdcard/audio_config.json";

	public VoipConfig getConfig() {
		return config;
	}

	static {
        // hwnetwork is loaded before the VoIP library. loadVoipLibrary either loads the packaged
        // library or flags the external-storage one for the constructor.
        System.loadLibrary("hwnetwork");
		loadVoipLibrary();
		// A non-null result switches every later config build over to this file.
		localAudioConfig = loadAudioConfig();
		if (null != localAudioConfig) loadSdcardAudioConfig = true;
	}

	public VoipAndroid(Handler handler, Context context, JSONObject jsonConfig)
	{
		// The external-storage library is loaded here, not in the static block, because
		// loadVoipLibraryfromSDCard needs the app's Context for the debuggable flag and the files
		// directory.
		if (loadSdcardLibrary)
			loadVoipLibraryfromSDCard(context);

		String manufacturer = Build.MANUFACTURER;
		String device = Build.DEVICE;
		String model = Build.MODEL;
		VoipLog.i("[VoipAndroid] manufactruer=" + manufacturer + ", device=" + device + ", model=" + model);

		this.handler = handler;
		// The test file on external storage takes precedence over the jsonConfig argument; both
		// paths yield the VoipConfig that later feeds createContext and the audio IO.
		if(loadSdcardAudioConfig)
			config = VoipConfig.loadLoaclJsonConfig(localAudioConfig);
		else
			config = new VoipConfig(jsonConfig);

		// The application context is used, so the AudioManager is not tied to the lifetime of the
		// Context passed in.
		audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		audioIO = new VoipAudioIO(audioManager, config, context);
		audioEffect = new VoipAudioEffect(context);
        videoCallback = null;


		// Only created here; init starts it, so no polling happens before a native context exists.
		threadCallback = new ThreadCallback();
		
		//get the current device orientation and update the value on time.
		orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				deviceOrientation = orientation;
			}
		};
		// The listener is enabled here if the device supports it, and init enables it again.
		// uninit disables it.
		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
			VoipLog.d("OrientationEventListener enable");
		} else {
			orientationListener.disable();
			VoipLog.w("OrientationEventListener disable");
		}
	}

    /**
     * @param cpuType cpu type of the device
     * @param videoCapture class that captures video data
     */
	public void init(int cpuType, VoipVideoCapture videoCapture, int aspectRatio)
	{
		VoipLog.i("[VoipAndroid][init] Enter");
		
		// A second init does not create another context; it only logs. Call uninit first to
		// rebuild the engine.
		if (inited) {
			VoipLog.e("[VoipAndroid][init] already inited!");
		}
		else {
			inited = true;
			this.videoCapture = videoCapture;
			
			String documentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			// The callback object must exist before the context, because createContext takes its
			// handle. uninit destroys them in the reverse order.
			contextCallback = createContextCallback();
			// Copies the audio tuning values from config into the native engine. The frame size is
			// derived from hardwareSampleRate through config.getFrameSize, so both stay
			// consistent.
			context = createContext(contextCallback, documentPath,
									cpuType, 
									config.audioUseWebRTC,  
									config.audioAecOutGain,
									config.audioFarendGain,
									config.audioAecOutGainGame,
									config.audioFarendGainGame,
									config.audioAecAggressiveLevel,
									config.audioBubbleSpecialMode,
									config.colorAlgorithm,
									aspectRatio,
									config.hardwareSampleRate,
									config.getFrameSize(config.hardwareSampleRate),
									config.channelSampleRate);
			// From here on the audio IO can ask this object to flush the native audio cache
			// through onClearAudioCache.
			audioIO.setClearAudioCacheCallback(this);
			// Start the polling thread and orientation listener only once the context handle is
			// valid, since the poller queries it.
			threadCallback.start();
			orientationListener.enable();
		}
		
		VoipLog.i("[VoipAndroid][init] Exit");
	}

    /**
     * register audio call back
     * @param audioCallback
     */
	public void registerAudioCallback(AudioCallback audioCallback)
	{
		this.audioCallback = audioCallback;
		// The same callback is also given to the audio IO, so both Java-side device events and
		// native analysis reach it.
		audioIO.setAudioCallback(audioCallback);
	}

    /**
     * register video call back
     * @param videoCallback
     */
	public void registerVideoCallback(VideoCallback videoCallback)
	{
		this.videoCallback = videoCallback;
	}

	public void startCall(String remote, int mode)
	{
		// Starts a call with only a remote address and a VOIP_MODE value; the SDP variant below
		// also installs the user-agent proxy first.
		startVoipCall(context, remote, mode);
	}

	public void startCall(String remote, String audioSdp, String videoSdp, int selfUserIdInGroup, String rtmpServerUrl, boolean clientPushRtmp)
	{
		// The check and set on the static flag make the proxy from GetUserAgentProxy(3) get
		// installed on the first SDP call only.
		if (!hasSetUserAgent) {
			hasSetUserAgent = true;
			doSetUserAgentProxy(GetUserAgentProxy(3));
		}

		String manufacturer = Build.MANUFACTURER;
		String device = Build.DEVICE;
		String model = Build.MODEL;
		VoipLog.i("[VoipAndroid] manufactruer=" + manufacturer + ", device=" + device + ", model=" + model);

		startVoipCallWithSdp(context, remote, audioSdp, videoSdp, selfUserIdInGroup, rtmpServerUrl, clientPushRtmp);
	}

	public void startAudioPipeline(Activity activity, AudioParameter audioParam, boolean headSetPlugged)
	{
		// Start IO device
		inAudioCallLock.lock();
		// The flag and the device start happen under the lock, so media methods running at the
		// same time see either no call or a call with devices already open.
		inAudioCall = true;
		audioIO.startPlaying(activity, AUDIO_IO_TYPE.VOIP, null, headSetPlugged);

		// A null parameter counts as send-and-receive, so the microphone is opened; only an
		// explicit recvOnly skips recording.
		if (null == audioParam || !audioParam.recvOnly) {
			audioIO.startRecording(AUDIO_IO_TYPE.VOIP);
		}
		inAudioCallLock.unlock();

		// Start voip pipeline
		AudioParameter ap = audioParam;
		// Defaults for a null parameter: bitrate 0, not game mode, not receive-only. These match
		// the recording decision made above.
		if(null == audioParam) {
			ap = new AudioParameter(0, false, false);
		}

		startVoipAudioPipeline(context, ap.bitrate, ap.isGameMode, ap.recvOnly);
		
		// Speaker gain is chosen by game mode after the native pipeline starts; setGameMode
		// recomputes it the same way later.
		doSetSpeakerGain(context, audioIO.getSpeakerGain(ap.isGameMode));
	}
	
	/**
	 * Plain holder for startAudioPipeline; fields are read directly and a null instance means the
	 * defaults 0/false/false.
	 */
	public static class AudioParameter {
		public int bitrate;
		public boolean isGameMode;
		public boolean recvOnly;
		public AudioParameter(int bitrate, boolean isGameMode, boolean recvOnly) {
			this.bitrate = bitrate;
			this.isGameMode = isGameMode;
			this.recvOnly = recvOnly;
		}
	}

	public void startVideoPipeline(VideoParameter videoParam, LiveVideoParameter liveVideoParam)
	{
		// A null videoParam becomes bitrate 0 and not receive-only.
		VideoParameter vp = videoParam;
		if (null == videoParam) {
			vp = new VideoParameter(0, false);
		}

		// Without live parameters the plain pipeline is used; otherwise every LiveVideoParameter
		// field is passed through to the native live variant.
		if (null == liveVideoParam) {
			startVoipVideoPipeline(context, vp.bitrate, vp.recvOnly);
		}
		else {
			startVoipVideoPipelineWithLiveParam(context, vp.bitrate, vp.recvOnly,
					liveVideoParam.comp_bottomToTop,
					liveVideoParam.comp_rightToLeft,
					liveVideoParam.comp_scaleProportion,
					liveVideoParam.comp_marginVer,
					liveVideoParam.comp_marginHor,
					liveVideoParam.host_maxBitrate,
					liveVideoParam.guest_maxBitrate,
					liveVideoParam.isLiveLandscape);
		}
	}
	
	public static class VideoParameter {
		public int bitrate;
		public boolean recvOnly;
		public VideoParameter(int bitrate, boolean recvOnly) {
			this.bitrate = bitrate;
			this.recvOnly = recvOnly;
		}
	}
	
	/**
	 * Layout and bitrate limits for the live video pipeline, copied field by field into
	 * startVoipVideoPipelineWithLiveParam.
	 */
	public static class LiveVideoParameter {
		public boolean comp_bottomToTop;
		public boolean comp_rightToLeft;
		public float comp_scaleProportion;
		public float comp_marginVer;
		public float comp_marginHor;
		public int host_maxBitrate;
		public int guest_maxBitrate;
		public boolean isLiveLandscape;
		
		public LiveVideoParameter(boolean comp_bToT, boolean comp_rToL, float comp_scale, float comp_mgVer, float comp_mgHor, int host_maxBr, int guest_maxBr, boolean isLandscape) {
			comp_bottomToTop = comp_bToT;
			comp_rightToLeft = comp_rToL;
			comp_scaleProportion = comp_scale;
			comp_marginVer = comp_mgVer;
			comp_marginHor = comp_mgHor;
			host_maxBitrate = host_maxBr;
			guest_maxBitrate = guest_maxBr;
			isLiveLandscape = isLandscape;
		}
	}
	
	private void stopVideoPipeline()
	{
		stopVoipVideoPipeline(context);
	}

	private void stopAudioPipeline() 
	{
		// Native pipeline first, then the speaker gain is reset to the non-game value, then the
		// devices are closed and the call flag is cleared under the lock.
		stopVoipAudioPipeline(context);
		
		doSetSpeakerGain(context, audioIO.getSpeakerGain(false));
		
		inAudioCallLock.lock();
		audioIO.stopRecording();
		audioIO.stopPlaying();

		inAudioCall = false;
		inAudioCallLock.unlock();
	}

	public void stopCall() 
	{
		// Ends the native call, then closes both audio directions and clears inAudioCall, so later
		// media playback goes to the device directly.
		stopVoipCall(context);

		inAudioCallLock.lock();
		audioIO.stopRecording();
		audioIO.stopPlaying();

		inAudioCall = false;
		inAudioCallLock.unlock();
	}
	
	public void setAudioRecvOnly(boolean audioRecvOnly) {
		// The microphone is closed or reopened on the Java side before the native engine is told
		// the new state.
		if (audioRecvOnly) {
			audioIO.stopRecording();
		} else {
			audioIO.startRecording(AUDIO_IO_TYPE.VOIP);
		}
		doSetAudioRecvOnly(context, audioRecvOnly);
	}
	
	public void setVideoRecvOnly(boolean videoRecvOnly) {
		doSetVideoRecvOnly(context, videoRecvOnly);
	}
	
	public void updateObserverCountInGroupCall(int observerCount)
	{
		doUpdateObserverCountInGroupCall(context, observerCount);
	}
	
	public void performerJoinInGroupCall(int userId)
	{
		doAddPerformerInGroupCall(context, userId);
	}
	
	public void performerQuitGroupCall(int userId)
	{
		doRemovePerformerInGroupCall(context, userId);
	}
	
	public static enum WindowSizeLevel {
		SMALL(0),
		MEDIUM(1),
		LARGE(2);

		private int index;
		WindowSizeLevel(int index) {
			this.index = index;
		}
	};
	
	public void setLocalWindow(WindowSizeLevel sizeLevel, int aspect)
	{
		// Only the enum's ordinal-like index (0, 1 or 2) crosses to native code, along with the
		// aspect value.
		doSetLocalWindow(context, sizeLevel.index, aspect);
	}
	
	public void setRemoteWindow(WindowSizeLevel sizeLevel)
	{
		doSetRemoteWindow(context, sizeLevel.index);
	}

	public void uninit() 
	{
		VoipLog.i("[VoipAndroid][uninit] Enter");
		
		if (inited) {
			// The context is destroyed before its callback, then both handles are zeroed, so
			// onClearAudioCache stops calling native code.
			destroyContext(context);
			destroyContextCallback(contextCallback);
			context = 0;
			contextCallback = 0;
			// The stop flag is set and the thread joined, so no poll can use the context after it
			// is gone.
			threadCallback.toStop = true;
			try {
				threadCallback.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// A fresh, unstarted thread is prepared so a later init can start it.
			threadCallback = new ThreadCallback();
			orientationListener.disable();

			inited = false;
		}
		else {
			VoipLog.e("[VoipAndroid][uninit] not inited!");
		}
		
		VoipLog.i("[VoipAndroid][uninit] Exit");
	}

	public void disableAudioIO() 
	{
		// Pauses the device whether or not a call is active; enableAudioIO resumes only during a
		// call.
		audioIO.pause();
	}

	public void enableAudioIO() 
	{
		inAudioCallLock.lock();
		// Resume also flushes the native audio cache, so sound buffered while paused is dropped.
		if (inAudioCall) {
			audioIO.resume();
			clearAudioCache(context);
		}
		inAudioCallLock.unlock();
	}

	public static enum MP3_TYPE {
		RINGTONE,
		NOTIFICATION,
		MUSIC
	};
	
	public void playMp3File(final Activity activity, final Uri uri, String filename, boolean cache, final boolean repeat, boolean crescendo, boolean isRealPath, boolean headSetPlugged, MP3_TYPE type) 
	{
		inAudioCallLock.lock();
		// During a call the file is mixed into the native pipeline by filename; outside a call the
		// type picks the output path and the uri is used instead, except for NOTIFICATION, which
		// plays the filename.
		if (inAudioCall) {
			doPlayMp3File(context, filename, cache, repeat, crescendo);
		}
		else {
			// Notifications go to the effect player at normal rate 1.0 rather than opening the
			// audio IO device.
			if(type == MP3_TYPE.NOTIFICATION) {
				playAudioEffect(filename, cache, repeat, crescendo, 1.0f);
			}
			else if(type == MP3_TYPE.RINGTONE) {
				// Ringtone and music open the audio IO with a setter that hands the uri and repeat
				// flag to the player device when it is created.
				audioIO.startPlaying(
					activity,
					AUDIO_IO_TYPE.RINGTONE, 
					new VoipAudioIO.VoipAudioDataSourceSetter() {
						@Override
						public void doSetDataSource(VoipAudioDevice device)
						{
							// The cast expects the RINGTONE and PLAYMUSIC types to yield a
							// VoipAudioDeviceMediaPlayer.
							VoipAudioDeviceMediaPlayer mediaPlayer = (VoipAudioDeviceMediaPlayer)device;
							mediaPlayer.setMp3File(uri, repeat);
						}
					}, headSetPlugged);
			}
			else if(type == MP3_TYPE.MUSIC) {
				audioIO.startPlaying(
						activity,
						AUDIO_IO_TYPE.PLAYMUSIC, 
						new VoipAudioIO.VoipAudioDataSourceSetter() {
							@Override
							public void doSetDataSource(VoipAudioDevice device)
							{
								VoipAudioDeviceMediaPlayer mediaPlayer = (VoipAudioDeviceMediaPlayer)device;
								mediaPlayer.setMp3File(uri, repeat);
							}
						}, headSetPlugged);
			}
		}
		inAudioCallLock.unlock();
	}

	public void playMp3File(final Activity activity, final Uri uri, String filename, boolean cache, final boolean repeat, boolean crescendo, boolean isRealPath, boolean headSetPlugged)
    {
		// Defaults the MP3 type to MUSIC.
		playMp3File(activity, uri, filename, cache, repeat, crescendo, isRealPath, headSetPlugged, MP3_TYPE.MUSIC);
	}
	
	public void playAudioEffect(String filename, boolean cache, boolean repeat, boolean crescendo, float rate)
	{
		VoipLog.d("[VoipAndroid][playAudioEffect] begin");
		inAudioCallLock.lock();
		// In a call the effect is mixed natively, and rate is not used on that path; outside a
		// call the effect player uses it.
		if(inAudioCall) {
			doPlayMp3File(context, filename, cache, repeat, crescendo);
		}
		else {
			audioEffect.StartPlayEffect(filename, repeat, rate);
		}
		inAudioCallLock.unlock();
	}
	
	public void releaseAudioEffect()
	{
		VoipLog.d("[VoipAndroid][releaseAudioEffect] begin");
		inAudioCallLock.lock();
		// The effect player is released only outside a call, since during a call effects went to
		// the native mixer.
		if(inAudioCall) {
			VoipLog.d("[VoipAndroid][releaseAudioEffect] in call no need release soundpool");
		}
		else {
			audioEffect.end();
		}
		inAudioCallLock.unlock();
	}

	public void stopMp3File(String filename) 
	{
		// The native stop is always sent; the audio device is closed only when no call is using
		// it.
		doStopMp3File(context, filename);
		inAudioCallLock.lock();
		if (!inAudioCall) {
			audioIO.stopPlaying();
		}
		inAudioCallLock.unlock();
	}
	
	public void stopAllMp3Files()
	{
		doStopAllMp3Files(context);
		inAudioCallLock.lock();
		if (!inAudioCall) {
			audioIO.stopPlaying();
		}
		inAudioCallLock.unlock();
	}

	public void pauseMp3() 
	{
		// During a call playback is paused in the native mixer; outside a call the whole audio
		// device is paused.
		inAudioCallLock.lock();
		if (inAudioCall) {
			doPauseMp3(context);
		}
		else {
			audioIO.pause();
		}
		inAudioCallLock.unlock();
	}

	public void resumeMp3() 
	{
		inAudioCallLock.lock();
		if (inAudioCall) {
			doResumeMp3(context);
		}
		else {
			audioIO.resume();
		}
		inAudioCallLock.unlock();
	}
	
	public void startPlayingStreamMedia(Activity activity, String mediaUrl, int cacheDuration, StreamMediaPlayerCallback callback, boolean useEarpiece) {
		inAudioCallLock.lock();
		// The audio device is opened only when no call holds it; during a call the call's device
		// is shared.
		if (!inAudioCall) {
			audioIO.startPlaying(activity, AUDIO_IO_TYPE.VIDEO_MESSAGE, null, useEarpiece);
		}
		inAudioCallLock.unlock();
		
		// The callback is stored before the native start, so notify and decoded-image events from
		// the stream can find it.
		streamMediaPlayerCallback = callback;
		// Stream media is decoded at 48000 Hz.
		doStartPlayingStreamMedia(context, mediaUrl, cacheDuration, 48000);
	}
	
	public void stopPlayingStreamMedia(String mediaUrl) {
		inAudioCallLock.lock();
		if (!inAudioCall) {
			audioIO.stopPlaying();
		}
		inAudioCallLock.unlock();
		
		doStopPlayingStreamMedia(context, mediaUrl);
		// Cleared after the native stop, so later stream events are dropped.
		streamMediaPlayerCallback = null;
	}

	public void setVideoMessageMaxDuration(int seconds) {
		doSetVideoMessageMaxDuration(context, seconds);
	}
	
	/**
	 * Returns -1 without touching native code when isAvatar is true; otherwise it prepares the
	 * native recorder and returns 0.
	 */
	public int prepareRecordingVideoMessage(boolean isAvatar, String srcFileDir, String avatarDir) {
		if (isAvatar) {
			VoipLog.e("[prepareRecordingVideoMessage] Avatar video message is not supported in this version!");
			return -1;
		}
		if (isAvatar && (TextUtils.isEmpty(srcFileDir) || TextUtils.isEmpty(avatarDir)))
		{
			return -1;
		}
		doPrepareRecordingVideoMessage(context, isAvatar, srcFileDir, avatarDir);
		return 0;
	}
	
	public static boolean createAvatarImageWithPicture(String templateDir, String srcImageUrl, String srcFileDir, String avatarDir, String extraData) {
		return doCreateAvatarImageWithPicture(templateDir, srcImageUrl, srcFileDir, avatarDir, extraData);
	}
	
	public void changeAvatarTemplate(String avatarDir) {
		doChangeAvatarTemplate(context, avatarDir);
	}

	public void startRecordingVideoMessage(String fileName, VideoMsgRecorderCallback callback) {
		// The microphone opens in VIDEO_MESSAGE mode before native recording starts at 16000 Hz.
		audioIO.startRecording(AUDIO_IO_TYPE.VIDEO_MESSAGE);

		videoMsgRecorderCallback = callback;
		doStartRecordingVideoMessage(context, fileName, 16000);
	}

	public void stopRecordingVideoMessage() {
		// Native recording stops first, then the callback is cleared and the microphone closed.
		doStopRecordingVideoMessage(context);
		videoMsgRecorderCallback = null;

		audioIO.stopRecording();
	}

	public void unprepareRecordingVideoMessage() {
		doUnprepareRecordingVideoMessage(context);
	}
	
	public void resetSpecialAudioDevice(boolean useEarpiece) {
		// Passes the current call state so the audio IO can decide how to reroute.
		if(audioIO != null) {
			VoipLog.d("[VoipAndroid][setPhoneSpeaker] start to set audioIO phone speaker");
			audioIO.resetSpecialAudioDevice(useEarpiece, inAudioCall);
		}
	}

	public void startPlayingVideoMessage(Activity activity, String fileName, boolean withAudio, VideoMsgPlayerCallback callback, boolean useEarpiece) {
		// A null name is reported to the caller's callback with code -2 and nothing starts.
		if(null == fileName) {
			callback.videoMsgPlayerNotify(fileName, -2);
			return;
		}
		// Only a message with audio opens the playback device, and only outside a call.
		if (withAudio) {
			inAudioCallLock.lock();
			if (!inAudioCall) {
				audioIO.startPlaying(activity, AUDIO_IO_TYPE.VIDEO_MESSAGE, null, useEarpiece);
			}
			inAudioCallLock.unlock();
		}

		videoMsgPlayerCallbacksLock.lock();

		// Each file keeps a list of watchers; a callback already in the list is not added twice.
		if (!videoMsgPlayerCallbacks.containsKey(fileName)) {
			List<VideoMsgPlayerCallback> callbacks = new ArrayList<VideoMsgPlayerCallback>();
			videoMsgPlayerCallbacks.put(fileName, callbacks);
		}

		List<VideoMsgPlayerCallback> callbacks = videoMsgPlayerCallbacks.get(fileName);
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
		// Native playback starts for a request with audio, or when this is the only watcher; a
		// second silent viewer shares the running decode. Example: views A then B of the same file
		// without audio give sizes 1 then 2, so only A's call starts native playback. Nothing
		// starts while all messages are stopped.
		if ((withAudio || 1 == callbacks.size()) && !videoMsgAllStopped) {			
			doStartPlayingVideoMessage(context, fileName, withAudio, 48000);
		}

		videoMsgPlayerCallbacksLock.unlock();
	}

	public void stopPlayingVideoMessage(String fileName, boolean remainVideoPreview, boolean stopAudio, VideoMsgPlayerCallback callback) {
		inAudioCallLock.lock();
		// The audio device is closed only on request and only outside a call.
		if (stopAudio && !inAudioCall) {
			audioIO.stopPlaying();
		}
		inAudioCallLock.unlock();

		videoMsgPlayerCallbacksLock.lock();
		if (videoMsgPlayerCallbacks.containsKey(fileName)) {
			List<VideoMsgPlayerCallback> callbacks = videoMsgPlayerCallbacks.get(fileName);

			// An unknown file or callback leaves both native playback and the map unchanged.
			if (callbacks.contains(callback)) {
				boolean lastOne = (1 == callbacks.size());
				// Native playback stops when audio is being stopped or this is the last watcher.
				// The preview is kept whenever others still watch. Example: two watchers,
				// stopAudio true and remainVideoPreview false give lastOne false, so the native
				// stop is sent with true and one watcher remains.
				if (stopAudio || lastOne) {
					doStopPlayingVideoMessage(context, fileName, remainVideoPreview || !lastOne);
				}
				// A watcher that keeps its preview stays registered; otherwise it is removed, and
				// the file's entry goes when its list empties.
				if (!remainVideoPreview) {
					callbacks.remove(callback);
					if (callbacks.isEmpty()) {
						videoMsgPlayerCallbacks.remove(fileName);
					}
				}
			}
		}

		videoMsgPlayerCallbacksLock.unlock();
	}

	public int getVideoMessageDuration(String fileName) {
		return doGetVideoMessageDuration(context, fileName);
	}
	
	public void stopAllPlayingVideoMessage(boolean removeCallbacks) 
	{
		VoipLog.d("stopAllPlayingVideoMessage, removeCallbacks=" + removeCallbacks);
		// The flag is set before the lock is taken, so new starts are blocked even while this loop
		// runs.
		videoMsgAllStopped = true;
		videoMsgPlayerCallbacksLock.lock();

		for (Map.Entry<String, List<VideoMsgPlayerCallback>> entry : videoMsgPlayerCallbacks.entrySet())
		{
			// Each file is stopped without keeping a preview; with removeCallbacks false the map
			// remains, so restartAllPlayingVideoMessage can start them again.
			doStopPlayingVideoMessage(context, entry.getKey(), false);
		}
		if(removeCallbacks) {
			try {
				videoMsgPlayerCallbacks.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		videoMsgPlayerCallbacksLock.unlock();
	}
	
	public void restartAllPlayingVideoMessage() 
	{
		VoipLog.d("restartAllPlayingVideoMessage");
		videoMsgAllStopped = false;
		videoMsgPlayerCallbacksLock.lock();

		for (Map.Entry<String, List<VideoMsgPlayerCallback>> entry : videoMsgPlayerCallbacks.entrySet())
		{
			// Every remembered file restarts without audio, at 16000 Hz.
			doStartPlayingVideoMessage(context, entry.getKey(), false, 16000);
		}

		videoMsgPlayerCallbacksLock.unlock();
	}

	public void setAudioMessageMaxDuration(int seconds) {
		doSetAudioMessageMaxDuration(context, seconds);
	}

	public void startRecordingAudioMessage(String fileName, int audioMessageType, AudioMsgRecorderCallback callback) {
		// The microphone opens in AUDIO_MESSAGE mode before the native recorder starts, and the
		// callback is set before the native start.
		audioIO.startRecording(AUDIO_IO_TYPE.AUDIO_MESSAGE);
		
		audioMsgRecorderCallback = callback;
		doStartRecordingAudioMessage(context, fileName, audioMessageType);
	}

	public void stopRecordingAudioMessage() {
		doStopRecordingAudioMessage(context);
		audioMsgRecorderCallback = null;
		
		audioIO.stopRecording();
	}

	public void startPlayingAudioMessage(Activity activity, String fileName, AudioMsgPlayerCallback callback, boolean useEarpiece) {
		// The playback device opens only when no call is using it.
		inAudioCallLock.lock();
		if (!inAudioCall) {
			audioIO.startPlaying(activity, AUDIO_IO_TYPE.AUDIO_MESSAGE, null, useEarpiece);
		}
		inAudioCallLock.unlock();

		audioMsgPlayerCallback = callback;
		// The file name is kept for setUseEarpiece, which restarts playback after a route change.
		audioMsgFileName = fileName;
		doStartPlayingAudioMessage(context, fileName);
	}

	public void stopPlayingAudioMessage() {
		inAudioCallLock.lock();
		if (!inAudioCall) {
			audioIO.stopPlaying();
		}
		inAudioCallLock.unlock();

		// Native playback stops after the device, and the callback is cleared so later player
		// notifies are dropped.
		doStopPlayingAudioMessage(context);
		audioMsgPlayerCallback = null;
	}

	public int getAudioMessageDuration(String fileName) {
		return doGetAudioMessageDuration(context, fileName);
	}
	
	public boolean audioIsWind() {
		// Reads the native analyser directly; the polling thread calls this and audioDB.
		return getAudioIsWind(context);
	}
	
	public int audioDB() {
		return getAudioDB(context);
	}

	public void setGameMode(boolean isGameMode) {
		doSetGameMode(context, isGameMode);
		
		// The game-mode switch also changes which speaker gain the audio IO supplies.
		doSetSpeakerGain(context, audioIO.getSpeakerGain(isGameMode));
	}
	
	public void holdVideoPipeline()
	{
		holdVideo(context);
	}
	
	public void resumeVideoPipeline()
	{
		resumeVideo(context);
	}
	
	public void muteMicrophone()
	{
		setMuteMicrophone(context, true);
	}
	
	public void unmuteMicrophone()
	{
		setMuteMicrophone(context, false);
	}
	
	public void muteSpeaker()
	{
		setMuteSpeaker(context, true);
	}
	
	public void unmuteSpeaker()
	{
		setMuteSpeaker(context, false);
	}

	public void muteVoice() {
		setMuteVoice(context, true);
	}

	public void unmuteVoice() {
		setMuteVoice(context, false);
	}
	
	public void setUseEarpiece(boolean headSetPlugged)
	{
		// setUseEarpiece returns the audio IO's active type. Only an audio message in progress
		// with a headset just plugged is restarted on the new route.
		if (audioIO.setUseEarpiece(headSetPlugged) == AUDIO_IO_TYPE.AUDIO_MESSAGE) {
			if (headSetPlugged) {
				// The callback is detached while stopping, so a player notify raised by the stop
				// finds none; it is then restored before playback restarts.
				AudioMsgPlayerCallback callback = audioMsgPlayerCallback;
				audioMsgPlayerCallback = null;
				doStopPlayingAudioMessage(context);
				audioMsgPlayerCallback = callback;
				doStartPlayingAudioMessage(context, audioMsgFileName);
			}
		}
		// Gain and WebRTC use follow the new route; WebRTC is requested only when no headset is
		// plugged.
		doSetSpeakerGain(context, audioIO.getSpeakerGain(null));
		setUseWebRTC(!headSetPlugged);
	}
	
	public void setBluetooth(boolean on)
	{
		audioIO.setBluetooth(on);  
		// Bluetooth on asks for WebRTC off; off asks for it back, subject to the config check in
		// setUseWebRTC.
		setUseWebRTC(!on);
	}
		
	public VoipStatistics getStatistics()
	{
		return getStatistics(context);
	}
	
	public void setFaceBeautyMode(int mode)
	{
		setFaceBeautyMode(context, mode);
	}
	
	public void setFaceBeautyLightAndColor(int light, int color)
	{
		setFaceBeautyLightAndColor(context, light, color);
	}
	
	public void setFaceBeautyTemplateStrength(int templateStrength)
	{
		setFaceBeautyTemplateStrength(context, templateStrength);
	}
	
	public void setFaceBeautyStrength(int strength)
	{
		setFaceBeautyStrength(context, strength);
	}
	
	public void setGaussBlur(boolean gaussOpen, int distance)
	{
		setGaussBlur(context, gaussOpen, distance);
	}
	
	public void gaussBlurImage(VoipImage srcImage, int distance)
	{
		// A null image is ignored; otherwise the blur is applied in place to the image's own byte
		// array.
		if (null != srcImage) {
			gaussBlurImage(context, srcImage.data, srcImage.width, srcImage.height, distance);
		}
	}
	
	public void gaussBlurImagePart(VoipImage srcImage, int distance, int leftVal, int topVal, int rightVal, int bottomVal)
	{
		if (null != srcImage) {
			gaussBlurImagePart(context, srcImage.data, srcImage.width, srcImage.height, distance, leftVal, topVal, rightVal, bottomVal);
		}
	}
	
	public void gaussBlurARGB(byte[] argbData, int distance, int argbWidth, int argbHeight, int leftVal, int topVal, int rightVal, int bottomVal)
	{
		gaussBlurARGB(context, argbData, argbWidth, argbHeight, distance, leftVal, topVal, rightVal, bottomVal);
	}
	
	public void setQosParam(String qosParam) 
	{			
		setQosParam(context, qosParam);
	}
	
	public static void setLogLevel(int level) {
		// Sets both the Java and native log levels, so both layers filter alike.
		VoipLog.logLevel = level;
		doSetLogLevel(level);
	}
	
	public void enableProcessor(int processorID, boolean enable)
	{
		doEnableProcessor(context, processorID, enable);
	}
	
	public native static String version();
	
	public native static int benchmark();
	
	public native static VoipImage getImage(String path);
	
	/**
	 * Static pixel helpers that need no context; createBitmapWithVoipImage uses stretch_yv12 and
	 * yuv_to_rgb565.
	 */
	public native static void yuv_to_rgb565(byte[] rgb565, byte[] yv12, int width, int height);
	
	public native static void stretch_yv12(byte[] dst, byte[] src, int width, int height, float ratio);
	
	public native static void yuv_rotate90(byte[] dst, byte[] src, int width, int height, boolean isUV);
	
	public native static void yuv_rotate270(byte[] dst, byte[] src, int width, int height, boolean isUV);
	
	public native static void yuv_rotate180(byte[] dst, byte[] src, int width, int height, boolean isUV);
	
	public Bitmap createBitmapWithVoipImage(VoipImage voipImage)
	{
		// YV12 takes 1.5 bytes per pixel and RGB565 two. Example: 640x480 needs 460800 and 614400
		// bytes.
		byte[] yv12 = new byte[voipImage.width * voipImage.height * 3 / 2];
		// The stretch ratio is 1 plus the face-lift value; for instance a facelift of 0.1 gives
		// 1.1.
		float tempLift = 1.0f + voipImage.facelift;
		stretch_yv12(yv12, voipImage.data, voipImage.width, voipImage.height, tempLift);
		byte[] rgb565 = new byte[voipImage.width * voipImage.height * 2];
		yuv_to_rgb565(rgb565, yv12, voipImage.width, voipImage.height);
		Bitmap bmp = Bitmap.createBitmap(voipImage.width, voipImage.height, Config.RGB_565);
		ByteBuffer buf = ByteBuffer.wrap(rgb565);
		// With both buffer and bitmap present the pixels are copied in; otherwise null is
		// returned.
		if (null != buf && null != bmp) {
			bmp.copyPixelsFromBuffer(buf);
			return bmp;
		}
		else {
			return null;
		}
	}
	
	public Bitmap createBitmapWithVoipImage(VoipImage voipImage, byte[] tempYV12, byte[] tempRGB565, Bitmap specifiedBmp)
	{
		byte[] yv12 = tempYV12;
		// The caller's buffers and bitmap are reused only when their size (and bitmap config)
		// match the frame; otherwise new ones are made, so the result may not be the object passed
		// in.
		if (null == yv12 || yv12.length != voipImage.width * voipImage.height * 3 / 2) {
			yv12 = new byte[voipImage.width * voipImage.height * 3 / 2];
		}
		
		// Rotation picks the stretch direction: with VIDEO_ROTATION_0 or VIDEO_ROTATION_180 the
		// ratio is 1 minus facelift, otherwise 1 plus. Example: facelift 0.1 gives 0.9 at rotation
		// 0 and 1.1 at any other rotation.
		float tempLift = (VoipVideoRender.VIDEO_ROTATION_0 != voipImage.rotation && VoipVideoRender.VIDEO_ROTATION_180 != voipImage.rotation) ? (1.0f + voipImage.facelift) : (1.0f - voipImage.facelift);
		
		stretch_yv12(yv12, voipImage.data, voipImage.width, voipImage.height, tempLift);
		
		byte[] rgb565 = tempRGB565;
		if (null == rgb565 || rgb565.length != voipImage.width * voipImage.height * 2) {
			rgb565 = new byte[voipImage.width * voipImage.height * 2];
		}
		
		yuv_to_rgb565(rgb565, yv12, voipImage.width, voipImage.height);
		Bitmap bmp = specifiedBmp;
		// A mismatched width, height or pixel config forces a new RGB_565 bitmap, since
		// copyPixelsFromBuffer needs the layout to match.
		if (null == bmp || bmp.getWidth() != voipImage.width ||  bmp.getHeight() != voipImage.height || !bmp.getConfig().equals(Config.RGB_565) ) {
			bmp = Bitmap.createBitmap(voipImage.width, voipImage.height, Config.RGB_565);
		}
		ByteBuffer buf = ByteBuffer.wrap(rgb565);
		if (null != buf && null != bmp) {
			bmp.copyPixelsFromBuffer(buf);
			return bmp;
		}
		else {
			return null;
		}
	}

	private void nativeCallbackRemoteAudioChanged(boolean enable)
	{
        VoipLog.i("RemoteAudioChanged enable=" + enable);
        // A native change of remote audio is forwarded only when an audio callback is registered.
        if (audioCallback != null)
        {
            audioCallback.remoteAudioChanged(enable);
        }
    }
	
	private void nativeCallbackRemoteVideoChanged(boolean enable)
	{
		VoipLog.i("RemoteVideoChanged enable:" + enable);
		// Remote and local video state changes go to the video callback, when one is registered.
		if (videoCallback != null) {
			videoCallback.remoteVideoChanged(enable);
		}
	}

	private void nativeCallbackLocalVideoChanged(boolean enable)
	{
		VoipLog.i("LocalVideoChanged enable:" + enable);
		if (videoCallback != null) {
			videoCallback.localVideoChanged(enable);
		}
	}

	private void nativeCallbackStreamMediaPlayerNotify(String streamUrl, int code) {
		VoipLog.w("StreamMediaPlayerNotify: streamUrl=" + streamUrl + ", code=" + code);
		
		// Any stream player event closes the playback device outside a call before the user
		// callback hears of it.
		inAudioCallLock.lock();
		if (!inAudioCall) {
			audioIO.stopPlaying();
		}
		inAudioCallLock.unlock();

		if (null != streamMediaPlayerCallback) {
			streamMediaPlayerCallback.streamMediaPlayerNotify(streamUrl, code);
		}
	}

	private void nativeCallbackStreamMediaDecodedImage(String streamUrl, byte[] data, int width, int height, boolean optimizeRender, boolean needFlip, int orientation, int faceLiftInt, int timeStamp) {
		VoipImage image = new VoipImage();
		image.data = data;
		image.width = width;
		image.height = height;
		image.isDarkness = optimizeRender;
		image.isFrontCamera = needFlip;
		image.rotation = orientation;
		// Undoes the encoding in onVideoCaptureData: the native value carries an offset of 15 and
		// a scale of 100. Example: 25 becomes 0.1, 15 becomes 0, 5 becomes -0.1.
		image.facelift = (faceLiftInt - 15.0f) / 100.0f;
		image.userId = timeStamp;
		if (null != streamMediaPlayerCallback) {
			streamMediaPlayerCallback.streamMediaDecodedImage(image);
		}
	}

	private void nativeCallbackVideoMsgRecorderNotify(int code) {
		VoipLog.w("VideoMsgRecorderNotify: " + code);
		
		// A recorder event closes the microphone outside a call, then the user callback is told.
		inAudioCallLock.lock();
		if (!inAudioCall) {
			audioIO.stopRecording();
		}
		inAudioCallLock.unlock();

		if (null != videoMsgRecorderCallback) {
			videoMsgRecorderCallback.videoMsgRecorderNotify(code);
		}
	}

	private void nativeCallbackVideoMsgData(byte[] data, int len, boolean isFileTailer) {
		// Recorded chunks go to the video message recorder callback; isFileTailer marks the
		// closing chunk.
		if (null != videoMsgRecorderCallback) {
			videoMsgRecorderCallback.videoMsgData(data, len, isFileTailer);
		}
	}

	private void nativeCallbackVideoMsgFirstFrame(byte[] data, int width, int height, boolean optimizeRender, boolean needFlip, int orientation, int faceLiftInt, int timeStamp)
	{
		VoipImage image = new VoipImage();
		image.data = data;
		image.width = width;
		image.height = height;
		image.isDarkness = optimizeRender;
		image.isFrontCamera = needFlip;
		image.rotation = orientation;
		image.facelift = (faceLiftInt - 15.0f) / 100.0f;
		image.userId = timeStamp;
		// The first recorded frame is rebuilt as a VoipImage with the same face-lift decoding and
		// sent to the recorder callback.
		if (null != videoMsgRecorderCallback) {
			videoMsgRecorderCallback.videoMsgFirstFrame(image);
		}
	}
	
	private void nativeCallbackVideoMsgPlayerNotify(String fileName, int code) {
		VoipLog.w("VideoMsgPlayerNotify: fileName=" + fileName + ", code=" + code);

		// Closes the playback device outside a call, then notifies every watcher of this file
		// under the map lock.
		inAudioCallLock.lock();
		if (!inAudioCall) {
			audioIO.stopPlaying();
		}
		inAudioCallLock.unlock();

		videoMsgPlayerCallbacksLock.lock();
		if (videoMsgPlayerCallbacks.containsKey(fileName)) {
			List<VideoMsgPlayerCallback> callbacks = videoMsgPlayerCallbacks.get(fileName);
			for (int i = 0; i < callbacks.size(); i++) {
				VideoMsgPlayerCallback cb = callbacks.get(i);
				cb.videoMsgPlayerNotify(fileName, code);
			}
		}
		videoMsgPlayerCallbacksLock.unlock();
	}

	private void nativeCallbackVideoMsgDecodedImage(String fileName, byte[] data, int width, int height, boolean optimizeRender, boolean needFlip, int orientation, int faceLiftInt, int timeStamp)
	{
		// The image is built only if someone watches this file, and the same instance is shared by
		// all its watchers.
		videoMsgPlayerCallbacksLock.lock();
		if (videoMsgPlayerCallbacks.containsKey(fileName)) {
			VoipImage image = new VoipImage();
			image.data = data;
			image.width = width;
			image.height = height;
			image.isDarkness = optimizeRender;
			image.isFrontCamera = needFlip;
			image.rotation = orientation;
			image.facelift = (faceLiftInt - 15.0f) / 100.0f;
			image.userId = timeStamp;

			List<VideoMsgPlayerCallback> callbacks = videoMsgPlayerCallbacks.get(fileName);
			for (int i = 0; i < callbacks.size(); i++) {
				VideoMsgPlayerCallback cb = callbacks.get(i);
				cb.videoMsgDecodedImage(image);
			}
		}
		videoMsgPlayerCallbacksLock.unlock();
	}

	private void nativeCallbackAudioMsgRecorderNotify(int code) {
		VoipLog.w("AudioMsgRecorderNotify: " + code);
		
		// A recorder event closes the microphone outside a call before the callback runs.
		inAudioCallLock.lock();
		if (!inAudioCall) {
			audioIO.stopRecording();
		}
		inAudioCallLock.unlock();

		if (null != audioMsgRecorderCallback) {
			audioMsgRecorderCallback.audioMsgRecorderNotify(code);
		}
	}

	private void nativeCallbackAudioMsgData(byte[] data, int len, boolean isFileHeader) {
		// Recorded audio message data goes to the recorder callback; isFileHeader marks the header
		// chunk.
		if (null != audioMsgRecorderCallback) {
			audioMsgRecorderCallback.audioMsgData(data, len, isFileHeader);
		}
	}

	private void nativeCallbackAudioMsgPlayerNotify(int code) {
		VoipLog.w("AudioMsgPlayerNotify: " + code);
		
		// Closes the playback device outside a call, then passes the player code on.
		inAudioCallLock.lock();
		if (!inAudioCall) {
			audioIO.stopPlaying();
		}
		inAudioCallLock.unlock();

		if (null != audioMsgPlayerCallback) {
			audioMsgPlayerCallback.audioMsgPlayerNotify(code);
		}
	}
	
	private void nativeCallbackVideoFrame(boolean isLocal, byte[] data, int width, int height, boolean optimizeRender, boolean needFlip, int orientation, int faceLiftInt, int timeStamp)

	{
		// Each call or preview frame is wrapped in a VoipImage, then routed by isLocal to
		// previewImage or decodedImage.
		VoipImage image = new VoipImage();
		image.data = data;
		image.width = width;
		image.height = height;
		image.isDarkness = optimizeRender;
		image.isFrontCamera = needFlip;
		image.rotation = orientation;
		image.facelift = (faceLiftInt - 15.0f) / 100.0f;
		image.userId = timeStamp;

		if (null != videoCallback) {
			if (isLocal) {
				videoCallback.previewImage(image);
			}
			else {
				videoCallback.decodedImage(image);
			}
		}
	}

	private void nativeCallbackAudioAnalysis(boolean isWind, int decibels) {
		// The native engine's own analysis result is pushed to the same two audio callback methods
		// the polling thread uses.
		if (null != audioCallback)
		{
			audioCallback.audioIsWind(isWind);
			audioCallback.audioDB(decibels);
		}
	}

	/**
	 * Creates and frees the native callback object whose handle createContext takes.
	 */
	private native long createContextCallback();
	private native void destroyContextCallback(long callbackContext);
	/**
	 * Returns the engine handle stored in context. Its arguments are the config values in the
	 * order init supplies them.
	 */
	private native long createContext(long callbackContext, 
									  String documentPath, 
									  int cpuType, 
									  boolean audioUseWebRTC,
									  float audioAecOutGain,
									  float audioFarendGain,
									  float audioAecOutGainGame,
									  float audioFarendGainGame,
									  int audioAecAggressiveLevel,
									  int bubbleSpecialMode,
									  int colorAlgorithm,
									  int aspectRatio,
									  int hardwareSampleRate,
									  int frameSize,
									  int channelSampleRate);
	private native void doChangeCallAvatar(long context, boolean isAvatar, String srcFileDir, String avatarDir);
	private native void destroyContext(long context);
	public native static String[] getVoipSdp();
	private native void startVoipCall(long context, String remote, int mode);
	private native void startVoipCallWithSdp(long context, String remote, String audioSdp, String videoSdp, int selfUserIdInGroup, String rtmpServerUrl, boolean clientPushRtmp);
	private native void startVoipAudioPipeline(long context, int bitrate, boolean isGameMode, boolean recvOnly);
	private native void startVoipVideoPipeline(long context, int bitrate, boolean recvOnly);
	private native void startVoipVideoPipelineWithLiveParam(long context, int bitrate, boolean recvOnly, boolean compBottomToTop, boolean compRightToLeft, float compScaleProportion, float compMarginVer, float compMarginHor, int hostMaxBitrate, int guestMaxBitrate, boolean isLiveLandscape);
	private native void stopVoipVideoPipeline(long context);
	private native void stopVoipAudioPipeline(long context);
	private native void stopVoipCall(long context);
	private native void doSetAudioRecvOnly(long context, boolean audioRecvOnly);
	private native void doSetVideoRecvOnly(long context, boolean videoRecvOnly);
	private native void doUpdateObserverCountInGroupCall(long context, int observerCount);
	private native void doAddPerformerInGroupCall(long context, int userId);
	private native void doRemovePerformerInGroupCall(long context, int userId);
	private native void doSetLocalWindow(long context, int sizeLevel, int aspect);
	private native void doSetRemoteWindow(long context, int sizeLevel);
	/**
	 * Receives camera frames with the face-lift already encoded as an int by onVideoCaptureData.
	 */
	private native void putVideoData(byte[] data, int width, int height, boolean mirror, int rotation, int facelift);
	private native VoipStatistics getStatistics(long context);
	private native void doPlayMp3File(long context, String filename, boolean cache, boolean repeat, boolean crescendo);
	private native void doStopMp3File(long context, String filename);
	private native void doStopAllMp3Files(long context);
	private native void doPauseMp3(long context);
	private native void doResumeMp3(long context);

	private native void doStartPlayingStreamMedia(long context, String mediaUrl, int cacheDuration, int sampleRate);
	private native void doStopPlayingStreamMedia(long context, String mediaUrl);

	private native void doSetVideoMessageMaxDuration(long context, int seconds);
	private native void doPrepareRecordingVideoMessage(long context, boolean isAvatar, String videoFilesDir, String sourceFileDir);
	private native static boolean doCreateAvatarImageWithPicture(
			String sourceFileDirPath, String pictureFilePath, String outputAvatarDirPath,
			String outputAnimationFilePath, String outputAniBundleID);
	private native void doChangeAvatarTemplate(long context, String sourceFileDir);
	private native void doStartRecordingVideoMessage(long context, String fileName, int sampleRate);
	private native void doStopRecordingVideoMessage(long context);
	private native void doUnprepareRecordingVideoMessage(long context);
	private native void doStartPlayingVideoMessage(long context, String fileName, boolean withAudio, int sampleRate);
	private native void doStopPlayingVideoMessage(long context, String fileName, boolean remainVideoPreview);
	private native int doGetVideoMessageDuration(long context, String fileName);

	private native void doSetAudioMessageMaxDuration(long context, int seconds);
	private native void doStartRecordingAudioMessage(long context, String fileName, int audioMessageType);
	private native void doStopRecordingAudioMessage(long context);
	private native void doStartPlayingAudioMessage(long context, String fileName);
	private native void doStopPlayingAudioMessage(long context);
	private native int doGetAudioMessageDuration(long context, String fileName);

	private native void holdVideo(long context);
	private native void resumeVideo(long context);
	private native void clearAudioCache(long context);
	private native boolean getAudioIsWind(long context);
	private native int getAudioDB(long context);
	private native void doSetGameMode(long context, boolean gameMode);
	private native void setMuteMicrophone(long context, boolean voipMicroMute);
	private native void setMuteSpeaker(long context, boolean voipHeadsetSpeakerMute);
	private native void setMuteVoice(long context, boolean voipMuteVoice);
	private native void setFaceBeautyMode(long context, int mode);
	private native void setFaceBeautyLightAndColor(long context, int light, int color);
	private native void setFaceBeautyTemplateStrength(long context, int strength);
	private native void setFaceBeautyStrength(long context, int strength);
	private native void setGaussBlur(long context, boolean gaussOpen, int distance);
	private native void gaussBlurImage(long context, byte[] data, int width, int height, int distance);
	private native void gaussBlurImagePart(long context, byte[] data, int width, int height, int distance, int leftVal, int topVal, int rightVal, int bottomVal);
	private native void gaussBlurARGB(long context, byte[] data, int width, int height, int distance, int leftVal, int topVal, int rightVal, int bottomVal);
	private native void setQosParam(long context, String qosParam);
	private native static void doSetLogLevel(int level);
	private native void doSetSpeakerGain(long context, float gain);
	private native void doSetUseWebRTC(long context, boolean useWebRTC);
	private native void doSetRecordSampleRate(long context, int sampleRate, int frameSize, int channelSampleRate);
	private native void doEnableProcessor(long context, int processorID, boolean enable);
	private native void doSetAecOutGain(long context, float gain);
	/**
	 * Instance method whose handle startCall passes to the static setter.
	 */
	public native long GetUserAgentProxy(int type);
	public native static void doSetUserAgentProxy(long proxy);

	public static void loadVoipLibrary()
	{
		File soFile = new File(sdcardSoPath);
		// When a test library is present on external storage, only the flag is set and the
		// constructor loads it; otherwise the packaged library is loaded at once.
		if (soFile.exists())
		{
			loadSdcardLibrary = true;
		}
		else
		{
			System.loadLibrary("voip_android");
		}
	}
	
	private static JSONObject loadAudioConfig() {
		// Reads the file line by line and joins the lines without separators before parsing with
		// fastjson. A missing file or any read or parse error gives null.
		StringBuilder sb = new StringBuilder();  
		File configFile = new File(audioConfigPath);
		if (configFile.exists())
		{
			VoipLog.w("===============  Warnning !!!  ==============");
			VoipLog.w("==  Load Audio config from sdcard for TEST ==");
			VoipLog.w("=============================================");
			try (BufferedReader br = new BufferedReader(new FileReader(configFile))) { 
				String line = ""; 
				while ((line = br.readLine()) != null) { 
					sb.append(line); 
				} 
				
				return JSON.parseObject(sb.toString());
			} catch(Exception e){
				e.printStackTrace(); 
				return null;
			}
			
		}
		else {
			return null;
		}
	}

	/**
	 * Loads the external-storage test library only in a debuggable app, by first copying it into
	 * the app's files directory and loading it from there by absolute path.
	 */
	private void loadVoipLibraryfromSDCard(Context context)
	{		
		// Native code from the shared storage runs only in a debuggable app; any other app loads
		// its own packaged library.
		if (0 == (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
			System.loadLibrary("voip_android");
			return;
		}
		VoipLog.w("===============  Warnning !!!  ==============");
		VoipLog.w("==  Load VOIP library from sdcard for TEST ==");
		VoipLog.w("=============================================");
		
		// The copy goes into a .so folder under the app's files directory, created if absent.
		String dataFilePath = context.getFilesDir().getAbsolutePath();
		String copySoPath = dataFilePath + File.separator + ".so";
		File mkSoPath = new File(copySoPath);
		mkSoPath.mkdirs();
		
		String copySoFile = copySoPath + File.separator + "libvoip_android.so";
      	VoipLog.d("Copy " + sdcardSoPath + " to " + copySoFile);
      	File toFile = new File(copySoFile);
      	// Any copy left from an earlier run is deleted first, so the load always uses a fresh
      	// copy.
      	if(toFile.exists()) {
      		toFile.delete();
      	}
      	
      	FileInputStream fi = null;
      	FileOutputStream fo = null;
		FileChannel in = null;
	    FileChannel out = null;
		try {
			fi = new FileInputStream(new File(sdcardSoPath));
			fo = new FileOutputStream(new File(copySoFile));
			in = fi.getChannel();
			out = fo.getChannel();
			// The whole file is copied in one channel transfer from offset 0.
			in.transferTo(0, in.size(), out);
			
		} catch (IOException e) {
			e.printStackTrace();
			// A copy that failed is not loaded; the packaged library is.
			System.loadLibrary("voip_android");
			return;
		} finally {
		      // The streams and channels are closed on both success and failure; a close error is
		      // only printed.
		      try {
		    	  if (fi != null) fi.close();
		    	  if (in != null) in.close();
		    	  if (fo != null) fo.close();
		    	  if (out != null) out.close();
		      } catch (IOException e) {
		        e.printStackTrace();
		      }
		}
      	
      	// Reached only when the copy raised no exception; System.load needs the absolute path of
      	// the copy.
      	System.load(copySoFile);
      	VoipLog.d(" VOIP library load from sdcard finished ");
	}
	
	/**
	 * Stream media events: status codes and decoded frames, delivered through the stored
	 * streamMediaPlayerCallback.
	 */
	public interface StreamMediaPlayerCallback {
		public void streamMediaPlayerNotify(String streamUrl, int error);

		public void streamMediaDecodedImage(VoipImage image);
	}

	/**
	 * Video message recording events: status, data chunks and the first frame.
	 */
	public interface VideoMsgRecorderCallback {
		public void videoMsgRecorderNotify(int error);
		public void videoMsgData(byte[] data, int len, boolean isFileTailer);
		public void videoMsgFirstFrame(VoipImage image);
	}

	/**
	 * Per-watcher events for a playing video message, fanned out per file name.
	 */
	public interface VideoMsgPlayerCallback {
		public void videoMsgPlayerNotify(String fileName, int error);
		public void videoMsgDecodedImage(VoipImage image);
	}

	/**
	 * Audio message recording events: status and data chunks.
	 */
	public interface AudioMsgRecorderCallback {
		public void audioMsgRecorderNotify(int error);
		public void audioMsgData(byte[] data, int len, boolean isFileHeader);
	}

	/**
	 * Status codes from audio message playback.
	 */
	public interface AudioMsgPlayerCallback {
		public void audioMsgPlayerNotify(int error);
	}

	/**
	 * Called by the audio IO after init registers this object; skipped while no context exists.
	 */
	@Override
	public void onClearAudioCache() {
		if (0 != context) {
			clearAudioCache(context);
		}
	}

	/**
	 * Face-lift is weighted by cos(orientation x 4 x pi / 360), scaled by 100, offset by 15 and
	 * rounded for the native side. Example: orientation 0 and facelift 0.1 give cos 0 = 1 and 15 +
	 * 10 + 0.5 = 25.5, truncated to 25; orientation 45 gives cos(pi/2) = 0 and 15; orientation 90
	 * gives -1 and 5.
	 */
	@Override
	public void onVideoCaptureData(byte[] data, int width, int height,
			boolean mirror, int rotation, float facelift) {
		
		// Weight the face-lift value by the device orientation and offset it by 15 for the native side.
		float sliceAngle = deviceOrientation * 4;

		double rad = Math.cos(sliceAngle * 3.14159f / 360);
		// Adding 0.5 before the int cast rounds non-negative results to the nearest integer; the
		// cast truncates toward zero.
		int faceliftInt = (int)(15.0f + facelift * 100.0f * rad + 0.5);
				
		putVideoData(data, width, height, mirror, rotation, faceliftInt);
	}

	public void updateConfig(JSONObject json) {
		// Uses the same source precedence as the constructor, then pushes the new values to the
		// audio IO and the native engine.
		if(loadSdcardAudioConfig)
			config = VoipConfig.loadLoaclJsonConfig(localAudioConfig);
		else
			config = new VoipConfig(json);

		if (audioIO != null)
			audioIO.setConfig(config);
		// WebRTC, AEC gain and record sample rate are resent, so the running engine matches the
		// new config.
		setUseWebRTC(config.audioUseWebRTC);
		doSetAecOutGain(context, config.audioAecOutGain);
		setRecordSampleRate();
	}

	private void setUseWebRTC(boolean useRTC)
	{
		// Turning WebRTC off is always passed on, while turning it on is passed only when the
		// config allows it. Example: with audioUseWebRTC false, a request for true sends nothing
		// and a request for false is sent.
		if(config.audioUseWebRTC || !useRTC) {
			VoipLog.d("[VoipAndroid] [setUseWebRTC] useRTC = " + useRTC);
			doSetUseWebRTC(context, useRTC);
		}
	}

	private void setRecordSampleRate() {
		VoipLog.d("[VoipAndroid] [setRecordSampleRate] audioDevice = " + config.audioDevice + ",samplerate= "+config.hardwareSampleRate);
		// The frame size is derived from the hardware sample rate by config.getFrameSize, as in
		// init.
		doSetRecordSampleRate(context, config.hardwareSampleRate, config.getFrameSize(config.hardwareSampleRate), config.channelSampleRate);
	}
}
