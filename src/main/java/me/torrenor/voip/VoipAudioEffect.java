package me.torrenor.voip;

import android.content.Context;
import android.media.SoundPool;

/**
 * Plays short sound files outside a call through a SoundPool.
 */
public class VoipAudioEffect {
	private static final int MAX_STREAMS = 4;

	private SoundPool soundPool = null;
	private int soundId = 0;
	private int streamId = 0;

	public VoipAudioEffect(Context context) {
	}

	/**
	 * Loads the file and plays it once the load has completed, looping when repeat.
	 */
	public void StartPlayEffect(String filename, final boolean repeat, final float rate) {
		if (null == soundPool) {
			soundPool = new SoundPool.Builder().setMaxStreams(MAX_STREAMS).build();
		}
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool pool, int sampleId, int status) {
				// Only the latest load plays: an earlier file finishing late, or a failed load
				// (status not 0), is ignored. Loop -1 repeats until stopped, 0 plays once.
				if (sampleId == soundId && 0 == status) {
					streamId = pool.play(sampleId, 1.0f, 1.0f, 1, repeat ? -1 : 0, rate);
				}
			}
		});
		soundId = soundPool.load(filename, 1);
	}

	/**
	 * Frees the pool, so the next StartPlayEffect builds a new one.
	 */
	public void end() {
		if (null != soundPool) {
			if (0 != streamId) {
				soundPool.stop(streamId);
				streamId = 0;
			}
			soundPool.release();
			soundPool = null;
			VoipLog.d("[VoipAudioEffect][end] soundpool released");
		}
	}
}
