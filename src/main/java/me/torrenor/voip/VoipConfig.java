/*
 * Turns a fastjson object into a flat set of public audio and video tuning values that the other
 * classes read. Every field begins at its initializer. The constructor then overwrites only the
 * fields whose key is present, so one JSON object can change a single value and leave the rest
 * alone. A null object keeps every default.
 */
package me.torrenor.voip;

import android.media.AudioManager;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;

/**
 * The library's settings, read from the app's JSON config. Each field takes the key of its own
 * name where the JSON has it, and keeps its default where not.
 */
public class VoipConfig {
	public boolean audioUseWebRTC = false;
	public float audioAecOutGain = 1.0f;
	public float audioFarendGain = 1.0f;
	public float audioAecOutGainGame = 1.0f;
	public float audioFarendGainGame = 1.0f;
	public float audioHeadsetGain = 1.0f;
	public float audioReceiverGain = 1.0f;
	public int audioAecAggressiveLevel = 0;
	public int audioBubbleSpecialMode = 0;
	public int colorAlgorithm = 0;
	public int audioDevice = 0;
	public int audioRecordingPreset = 0;
	public int audioStreamType = 0;
	/**
	 * Default when the JSON has no "audioMode"; a config that sets "audioMode":0 gets MODE_NORMAL
	 * instead.
	 */
	public int audioMode = AudioManager.MODE_IN_COMMUNICATION;
	public int hardwareSampleRate = 48000;
	public int channelSampleRate = 48000;
	public int videoAngle = 3;
	public int videoAngleBack = 1;
	/**
	 * The device strings are read from Build when each config is built, unless the JSON names
	 * them; the routing tests switch behaviour on values such as "MI 5" or "Honor3".
	 */
	public String product = Build.MODEL;
	public String vendor = Build.MANUFACTURER;

	public VoipConfig(JSONObject json) {
		// With no JSON, every field keeps its initializer, which is what new VoipConfig(null)
		// returns.
		if (null == json) {
			return;
		}
		// The containsKey guard is what keeps a default for an absent key, as the helpers do for
		// numbers.
		audioUseWebRTC = json.containsKey("audioUseWebRTC") ? json.getBooleanValue("audioUseWebRTC") : audioUseWebRTC;
		audioAecOutGain = getFloat(json, "audioAecOutGain", audioAecOutGain);
		audioFarendGain = getFloat(json, "audioFarendGain", audioFarendGain);
		audioAecOutGainGame = getFloat(json, "audioAecOutGainGame", audioAecOutGainGame);
		audioFarendGainGame = getFloat(json, "audioFarendGainGame", audioFarendGainGame);
		audioHeadsetGain = getFloat(json, "audioHeadsetGain", audioHeadsetGain);
		audioReceiverGain = getFloat(json, "audioReceiverGain", audioReceiverGain);
		audioAecAggressiveLevel = getInt(json, "audioAecAggressiveLevel", audioAecAggressiveLevel);
		audioBubbleSpecialMode = getInt(json, "audioBubbleSpecialMode", audioBubbleSpecialMode);
		colorAlgorithm = getInt(json, "colorAlgorithm", colorAlgorithm);
		audioDevice = getInt(json, "audioDevice", audioDevice);
		audioRecordingPreset = getInt(json, "audioRecordingPreset", audioRecordingPreset);
		audioStreamType = getInt(json, "audioStreamType", audioStreamType);
		audioMode = getInt(json, "audioMode", audioMode);
		hardwareSampleRate = getInt(json, "hardwareSampleRate", hardwareSampleRate);
		channelSampleRate = getInt(json, "channelSampleRate", channelSampleRate);
		videoAngle = getInt(json, "videoAngle", videoAngle);
		videoAngleBack = getInt(json, "videoAngleBack", videoAngleBack);
		product = json.containsKey("product") ? json.getString("product") : product;
		vendor = json.containsKey("vendor") ? json.getString("vendor") : vendor;
	}

	/**
	 * The config of the local test file /sdcard/audio_config.json, which has the same keys.
	 */
	public static VoipConfig loadLoaclJsonConfig(JSONObject json) {
		// Builds a fresh instance exactly as the constructor does, so the same key rules and
		// defaults apply.
		return new VoipConfig(json);
	}

	/**
	 * The bytes in 10 ms of 16-bit mono audio at sampleRate.
	 */
	public int getFrameSize(int sampleRate) {
		// Integer math: 48000 gives 480 samples times 2 bytes = 960, and 16000 gives 320; a rate
		// such as 22050 is truncated to 220 samples, so 440 bytes.
		return sampleRate / 100 * 2;
	}

	/**
	 * Returns the stored float for a present key and the caller's current value otherwise.
	 */
	private static float getFloat(JSONObject json, String key, float defaultValue) {
		return json.containsKey(key) ? json.getFloatValue(key) : defaultValue;
	}

	private static int getInt(JSONObject json, String key, int defaultValue) {
		return json.containsKey(key) ? json.getIntValue(key) : defaultValue;
	}
}
