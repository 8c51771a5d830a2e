/*
 * Picks, configures and controls one shared audio backend for playing and recording. getInstance
 * maps the IO type and config to a backend kind. It stops and drops the previous singleton when
 * the kind or IO type changes, then rewrites the routing, sample-rate and frame-size fields on the
 * instance it returns. Subclasses supply the do* start and stop primitives. The public wrappers
 * add logging and reset the pause bookkeeping. pause and resume call the primitives directly and
 * remember which directions were active, so resume restarts only those. The routing helpers check
 * Bluetooth first, then earpiece, then fall back to config defaults.
 */
package me.torrenor.voip;

import android.media.AudioManager;
import android.media.MediaRecorder;

import me.torrenor.voip.VoipAudioIO.AUDIO_DEVICE_TYPE;
import me.torrenor.voip.VoipAudioIO.AUDIO_IO_TYPE;

public abstract class VoipAudioDevice {
  private static final int SAMPLE_RATE = 48000;
  private static final int FRAME_SIZE = 960;
  private static final int HD_SAMPLE_RATE = 48000;
  private static final int HD_FRAME_SIZE = 960;

  public static final int AUDIO_DEVICE_NO_ERROR = 0;

  /**
   * Defaults to NONE until getInstance assigns the requested IO type; toString reads it.
   */
  protected AUDIO_IO_TYPE audioIoType = AUDIO_IO_TYPE.NONE;
  protected boolean isEarpiece = false;
  protected boolean isBluetooth = false;
  /**
   * These flags are volatile so a write made on one thread is seen by any thread that later reads
   * them.
   */
  protected volatile boolean isPlayerInit = false;
  protected volatile boolean isRecorderInit = false;
  protected volatile boolean isPlaying = false;
  protected volatile boolean isRecording = false;

  /**
   * isPause makes pause and resume one-shot: a second pause or a resume without a pause only logs
   * a warning.
   */
  protected volatile boolean isPause = false;
  /**
   * Snapshots of isPlaying and isRecording taken by pause, telling resume which directions to
   * restart; every stop and every resume clears them.
   */
  protected volatile boolean isResumePlaying = false;
  protected volatile boolean isResumeRecording = false;

  protected int recorderAudioSource;
  protected int recorderSampleRateInHz;
  protected int recorderFrameSize;

  protected int playerStreamType;
  protected int playerSampleRateInHz;
  protected int playerFrameSize;

  protected VoipAndroid.AudioCallback audioCallback = null;
  protected boolean isLocalFileTest = false;

  /**
   * The single shared device, replaced by getInstance whenever the backend kind or IO type differs
   * from the request.
   */
  private static VoipAudioDevice instance = null;

  /**
   * getInstance sets this to true only for the OPENSL backend; a new instance of another kind
   * keeps the false default.
   */
  protected boolean ifNeedDetectZero = false;

  protected static VoipConfig config;

  /**
   * Static and synchronized, so choosing, replacing and reconfiguring the shared instance happens
   * under one class lock. Example: VOIP with config.audioDevice 0 maps to OPENSL, and any other
   * value maps to JAVA. Ringtone, received-message and music playback map to MEDIA_PLAYER.
   */
  public synchronized static VoipAudioDevice getInstance(AUDIO_IO_TYPE audioIoType,
                                                         VoipConfig config, boolean isEarpiece, boolean isBluetooth) {
    AUDIO_DEVICE_TYPE audioDeviceType = AUDIO_DEVICE_TYPE.NONE;
    if (audioIoType == AUDIO_IO_TYPE.VOIP) {
      audioDeviceType = config.audioDevice == 0 ? AUDIO_DEVICE_TYPE.OPENSL :
          AUDIO_DEVICE_TYPE.JAVA;
    } else if (audioIoType == AUDIO_IO_TYPE.AUDIO_MESSAGE || audioIoType == AUDIO_IO_TYPE
        .VIDEO_MESSAGE) {
      audioDeviceType = AUDIO_DEVICE_TYPE.JAVA;
    } else if (audioIoType == AUDIO_IO_TYPE.RINGTONE || audioIoType == AUDIO_IO_TYPE.MESSAGERECV
        || audioIoType == AUDIO_IO_TYPE.PLAYMUSIC) {
      audioDeviceType = AUDIO_DEVICE_TYPE.MEDIA_PLAYER;
    }
    // Recording is stopped before playback, and false is passed as isFocusLoss because this stop
    // is a backend switch, not a focus loss.
    if (instance != null && (instance.audioIoType != audioIoType || instance.getDeviceType() !=
        audioDeviceType)) {
      // 切换设备的时候把旧的实例进行release
      instance.stopRecord();
      instance.stopPlay(false);
      instance = null;
      VoipLog.d("[VoipAudioDevice][getInstance] release instance");
    }
    // An instance of the same kind and IO type is reused, so its init and playing flags carry over
    // between calls.
    if (instance == null) {
      if (audioDeviceType == AUDIO_DEVICE_TYPE.JAVA) {
        instance = new VoipAudioDeviceJava();
      } else if (audioDeviceType == AUDIO_DEVICE_TYPE.OPENSL) {
        instance = new VoipAudioDeviceOpenSL();
      } else if (audioDeviceType == AUDIO_DEVICE_TYPE.MEDIA_PLAYER) {
        instance = new VoipAudioDeviceMediaPlayer();
      }
    }
    // Routing is recomputed on every call, even for a reused instance, so a change of earpiece or
    // Bluetooth state updates these fields without creating a new object.
    instance.recorderAudioSource = getRecorderAudioSource(audioDeviceType, audioIoType, config,
        isEarpiece, isBluetooth);
    instance.playerStreamType = getPlayerStreamType(audioDeviceType, audioIoType, config, isEarpiece,
        isBluetooth);
    // Both recorder and player take config.hardwareSampleRate, with frame sizes from
    // config.getFrameSize at that rate.
    if (audioIoType == AUDIO_IO_TYPE.AUDIO_MESSAGE || audioIoType == AUDIO_IO_TYPE.VIDEO_MESSAGE) {
      instance.recorderSampleRateInHz = config.hardwareSampleRate;
      instance.recorderFrameSize = config.getFrameSize(config.hardwareSampleRate);
      instance.playerSampleRateInHz = config.hardwareSampleRate;
      instance.playerFrameSize = config.getFrameSize(config.hardwareSampleRate);
    } else {
      instance.recorderSampleRateInHz = config.hardwareSampleRate;
      instance.recorderFrameSize = config.getFrameSize(instance.recorderSampleRateInHz);
      instance.playerSampleRateInHz = config.hardwareSampleRate;
      instance.playerFrameSize = config.getFrameSize(instance.playerSampleRateInHz);
    }
    instance.audioIoType = audioIoType;
    instance.isEarpiece = isEarpiece;
    instance.isBluetooth = isBluetooth;

    // Only turned on here and never turned off, which is harmless because a kind change always
    // creates a new instance.
    if (audioDeviceType == AUDIO_DEVICE_TYPE.OPENSL) {
      instance.ifNeedDetectZero = true;
    }
    VoipLog.d("[VoipAudioDevice] [getInstance] " + instance.toString());
    return instance;
  }

  public void setAudioCallback(VoipAndroid.AudioCallback audioCallback) {
    this.audioCallback = audioCallback;
  }

  public AUDIO_IO_TYPE getAudioIoType() {
    return instance.audioIoType;
  }

  public abstract AUDIO_DEVICE_TYPE getDeviceType();

  /**
   * 开始播放
   *
   * @return 错误码
   */
  public abstract int doStartPlay(VoipAudioDeviceCallback callback);

  /**
   * 停止播放
   *
   * @return 错误码
   */
  public abstract int doStopPlay(boolean isFocusLoss);

  /**
   * 开始录音
   *
   * @return 错误码
   */
  public abstract int doStartRecord();

  /**
   * 停止录音
   *
   * @return 错误码
   */
  public abstract int doStopRecord();

  /**
   * 开始播放
   *
   * @return 错误码
   */
  public int startPlay(VoipAudioDeviceCallback callback) {
    // Delegates to the subclass and returns its error code unchanged; AUDIO_DEVICE_NO_ERROR is 0.
    VoipLog.d("[VoipAudioDevice][startPlay] start");
    int ret = doStartPlay(callback);
    VoipLog.d("[VoipAudioDevice][startPlay] finished");
    return ret;
  }

  /**
   * 停止播放
   */
  public int stopPlay(boolean isFocusLoss) {
    VoipLog.d("[VoipAudioDevice][stopPlay] start");
    int ret = doStopPlay(isFocusLoss);
    // Clearing these after an explicit stop means a later resume finds isPause false, only logs,
    // and does not restart playback.
    isResumePlaying = false;
    isPause = false;
    VoipLog.d("[VoipAudioDevice][stopPlay] finished");
    return ret;
  }

  /**
   * 开始录音
   */
  public int startRecord() {
    VoipLog.d("[VoipAudioDevice][startRecord] start");
    int ret = doStartRecord();
    VoipLog.d("[VoipAudioDevice][startRecord] finished");
    return ret;
  }

  /**
   * 停止录音
   */
  public int stopRecord() {
    VoipLog.d("[VoipAudioDevice][stopRecord] start");
    int ret = doStopRecord();
    // Same reset as in stopPlay, so an explicit stop cancels any pending resume for both
    // directions.
    isResumeRecording = false;
    isPause = false;
    VoipLog.d("[VoipAudioDevice][stopRecord] finished");
    return ret;
  }

  public void pause(boolean isFocusLoss) {
    if (!isPause) {
      VoipLog.d("[VoipAudioDevice][pause] start");
      // The snapshot is taken before the stops run, so it records what was active before pausing.
      // Recording is stopped before playback.
      isResumePlaying = isPlaying;
      isResumeRecording = isRecording;
      doStopRecord();
      doStopPlay(isFocusLoss);
      isPause = true;
      VoipLog.d("[VoipAudioDevice][pause] finished");
    } else {
      VoipLog.w("[VoipAudioDevice][pause] is paused");
    }
  }

  /**
   * The callback passed here replaces the one given to the original startPlay when playback is
   * restarted.
   */
  public void resume(VoipAudioDeviceCallback voipAudioDeviceCallback) {
    if (isPause) {
      VoipLog.d("[VoipAudioDevice][resume] start");
      if (isResumePlaying) {
        doStartPlay(voipAudioDeviceCallback);
      }
      if (isResumeRecording) {
        doStartRecord();
      }

      isResumePlaying = false;
      isResumeRecording = false;
      isPause = false;
      VoipLog.d("[VoipAudioDevice][resume] finished");
    } else {
      VoipLog.w("[VoipAudioDevice][resume] is resumed");
    }
  }

  public abstract void setLocalTestFile(boolean isLocalTesting, final String fileName);

  /**
   * A Bluetooth route returns preset 1 for any IO type. An earpiece route returns 3 when
   * config.product matches one specific device string, otherwise 4. Any other route returns
   * config.audioRecordingPreset.
   */
  private static int getOpenSLRecordingPreset(AUDIO_IO_TYPE audioIoType, VoipConfig config,
                                              boolean isEarpiece, boolean isBluetooth) {
    if (isBluetooth) {
      if (audioIoType == AUDIO_IO_TYPE.VOIP) {
        return 1;
      }
      return 1;
    }
    if (isEarpiece) {
      if (config.product.equals("MI 2S")) {
        return 3;
      } else {
        return 4;
      }
    }

    return config.audioRecordingPreset;
  }

  private static int getOpenSLPlayingStreamType(AUDIO_IO_TYPE audioIoType, int streamType,
                                                boolean isEarpiece, boolean isBluetooth) {
    // For Bluetooth, both branches return STREAM_MUSIC, whatever the IO type.
    if (isBluetooth) {
      if (audioIoType == AUDIO_IO_TYPE.VOIP) {
        return AudioManager.STREAM_MUSIC;
      }
      return AudioManager.STREAM_MUSIC;
    }

    if (isEarpiece) {
      return AudioManager.STREAM_VOICE_CALL;
    }

    return streamType;
  }

  /**
   * For the JAVA backend, a Bluetooth route gives VOICE_COMMUNICATION for VOIP and DEFAULT for
   * other IO types. An earpiece route gives VOICE_COMMUNICATION, and any other route gives the
   * config recording preset as the source.
   */
  private static int getAudioSource(AUDIO_IO_TYPE audioIoType, int configRecordingPreset,
                                    boolean isEarpiece, boolean isBluetooth) {
    if (isBluetooth) {
      if (audioIoType == AUDIO_IO_TYPE.VOIP) {
        return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
      }
      return MediaRecorder.AudioSource.DEFAULT;
    }
    if (isEarpiece) {
      return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    }

    return configRecordingPreset;
  }

  /**
   * RINGTONE is checked before Bluetooth and earpiece, so the ringtone stream ignores routing.
   * This method reads the static config field, not a parameter. Message and music types fall back
   * to STREAM_MUSIC, and only the remaining types use the config stream.
   */
  private static int getStreamType(AUDIO_IO_TYPE audioIoType, int streamType, boolean isEarpiece,
                                   boolean isBluetooth) {
    if (audioIoType == AUDIO_IO_TYPE.RINGTONE) {
      if (config.product.equals("MI 5")) {
        return AudioManager.STREAM_RING; //STREAM_RING=2
      } else {
        return AudioManager.STREAM_MUSIC;
      }
    }

    if (isBluetooth) {
      if (audioIoType == AUDIO_IO_TYPE.VOIP) {
        return AudioManager.STREAM_VOICE_CALL;
      }
      return AudioManager.STREAM_MUSIC;
    }

    if (isEarpiece) {
      return AudioManager.STREAM_VOICE_CALL;
    }
    if (audioIoType == AUDIO_IO_TYPE.AUDIO_MESSAGE || audioIoType == AUDIO_IO_TYPE.VIDEO_MESSAGE ||
        audioIoType == AUDIO_IO_TYPE.MESSAGERECV || audioIoType == AUDIO_IO_TYPE.PLAYMUSIC) {
      return AudioManager.STREAM_MUSIC;
    }

    return streamType;
  }

  /**
   * Only VOIP gets a real source; every other IO type, or a backend other than JAVA or OPENSL,
   * yields 0. Example: AUDIO_MESSAGE on the JAVA backend gives 0.
   */
  private static int getRecorderAudioSource(AUDIO_DEVICE_TYPE audioDeviceType, AUDIO_IO_TYPE
      audioIoType, VoipConfig config, boolean isEarpiece, boolean isBluetooth) {
    if (audioIoType == AUDIO_IO_TYPE.VOIP) {
      if (audioDeviceType == AUDIO_DEVICE_TYPE.JAVA) {
        return getAudioSource(audioIoType, config.audioRecordingPreset, isEarpiece, isBluetooth);
      } else if (audioDeviceType == AUDIO_DEVICE_TYPE.OPENSL) {
        return getOpenSLRecordingPreset(audioIoType, config, isEarpiece, isBluetooth);
      }
    }
    return 0;
  }

  private static int getPlayerStreamType(AUDIO_DEVICE_TYPE audioDeviceType, AUDIO_IO_TYPE
      audioIoType, VoipConfig config, boolean isEarpiece, boolean isBluetooth) {
    // OPENSL uses its own mapping; JAVA, MEDIA_PLAYER and NONE all go through getStreamType.
    if (audioDeviceType == AUDIO_DEVICE_TYPE.OPENSL) {
      return getOpenSLPlayingStreamType(audioIoType, config.audioStreamType, isEarpiece, isBluetooth);
    } else {
      return getStreamType(audioIoType, config.audioStreamType, isEarpiece, isBluetooth);
    }
  }

  public int getPlayerStreamType() {
    return playerStreamType;
  }


  /**
   * Handed to doStartPlay and again through resume, so the backend can report the end of playback.
   */
  public interface VoipAudioDeviceCallback {
    void onPlayFinished();
  }

  /**
   * Logged by getInstance after each configuration to record the chosen routing and sizes.
   */
  @Override
  public String toString() {
    return "VoipAudioDevice{" +
        "audioDeviceType=" + getDeviceType() +
        ", audioIoType=" + audioIoType +
        ", isEarpiece=" + isEarpiece +
        ", isBluetooth=" + isBluetooth +
        ", isPlayerInit=" + isPlayerInit +
        ", isRecorderInit=" + isRecorderInit +
        ", isPlaying=" + isPlaying +
        ", isRecording=" + isRecording +
        ", recorderAudioSource=" + recorderAudioSource +
        ", recorderSampleRateInHz=" + recorderSampleRateInHz +
        ", recorderFrameSize=" + recorderFrameSize +
        ", playerStreamType=" + playerStreamType +
        ", playerSampleRateInHz=" + playerSampleRateInHz +
        ", playerFrameSize=" + playerFrameSize +
        '}';
  }
}
