/*
 * Moves 16-bit mono PCM between the platform AudioTrack/AudioRecord and native code. A playback
 * thread pulls frames from getAudioData, or from a cache loaded from a local test file, and writes
 * them to the track. A recording thread reads capture frames and passes each full frame to
 * setAudioData. Start methods create the platform object once, check its state and then launch a
 * worker thread; stop methods flag the thread, join it unless called from that thread, and then
 * stop and release the object. While a track exists but no playback thread runs, the recording
 * thread feeds the track one frame per capture read.
 */
package me.torrenor.voip;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Process;

import java.io.RandomAccessFile;
import java.util.Arrays;

public class VoipAudioDeviceJava extends VoipAudioDevice {

    private AudioTrack audioTrack = null;
    private ThreadPlaying audioPlayerThread = null;
    /**
     * True from the start of the playback thread until doStopPlay clears it; the recording thread
     * reads it to decide whether it must write playback frames itself.
     */
    private boolean isThreadPlaying = false;

    private AudioRecord audioRecord = null;
    private ThreadRecording audioRecorderThread = null;

    /**
     * Loop-pass counters used only to throttle the running logs: each is incremented before the
     * check, so a line is logged every 501 passes, and each stop method resets its own counter.
     */
    private long recordTimes = 0;
    private long playTimes = 0;

    class ThreadPlaying extends Thread {

        /**
         * Written by doStopPlay on another thread; volatile so the loop sees it at its next check,
         * once the current write has returned.
         */
        public volatile boolean toStop = false;

        @Override
        public void run() {

            this.setName("Java ThreadPlaying");
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // One player frame, reused for every pass of the loop.
            byte[] pcmData = new byte[playerFrameSize];
            while (!toStop) {
                int readSize = 0;

                if (isLocalFileTest) {
                    readSize = getLocalAudioData(pcmData, playerFrameSize);
                } else {
                    readSize = getAudioData(pcmData, playerFrameSize, playerSampleRateInHz);
                }

                // A short read zeroes the whole buffer, but only readSize bytes are written, so a
                // 100-byte read of a 320-byte frame plays 100 bytes of silence.
                if (playerFrameSize != readSize) {
                    Arrays.fill(pcmData, (byte) 0x0);
                }

                // In stream mode this write blocks until the data is queued, which paces the loop
                // to the track's playback rate.
                audioTrack.write(pcmData, 0, readSize);
                playTimes++;
                if (playTimes > 500) {
                    VoipLog.d("[VoipAudioDeviceJava] ThreadPlaying running playerFrameSize= " + playerFrameSize + ",readSize=" + readSize);
                    playTimes = 0;
                }

            }
        }
    }

    @Override
    public int doStartPlay(VoipAudioDeviceCallback callback) {
        // The track is built once per init; a repeated start while it is still initialised reuses
        // it and only logs a warning.
        if (!isPlayerInit) {
            int minPlayerBufSize = AudioTrack.getMinBufferSize(
                    playerSampleRateInHz, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            // Twice the platform minimum by default, or five times when config.vendor equals the
            // given vendor string and the IO type is VOIP; a larger buffer holds more queued audio
            // before an underrun.
            int playerBufSize = minPlayerBufSize * 2;
            if (config.vendor.equals("Xiaomi") && (getAudioIoType() == VoipAudioIO.AUDIO_IO_TYPE.VOIP)) {
                playerBufSize = minPlayerBufSize * 5;
            }

            try {
                // From API 24 the attributes builder marks the stream as voice-communication
                // speech; older releases use the legacy stream-type constructor with the same
                // rate, encoding and buffer size.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    AudioAttributes audioAttributes = new AudioAttributes
                            .Builder().setLegacyStreamType(playerStreamType)
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
                    AudioFormat audioFormat = new AudioFormat.Builder()
                            .setChannelMask(AudioFormat.CHANNEL_OUT_DEFAULT)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(playerSampleRateInHz)
                            .build();
                    audioTrack = new AudioTrack(audioAttributes, audioFormat, playerBufSize,
                            AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
                } else {
                    audioTrack = new AudioTrack(
                            playerStreamType, playerSampleRateInHz, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, playerBufSize, AudioTrack.MODE_STREAM);
                }

                // Set only after construction succeeds; an IllegalArgumentException leaves it
                // false, sends -2 to the callback and returns -2.
                isPlayerInit = true;
            } catch (IllegalArgumentException e) {
                VoipLog.e("[AudioIO] create AudioTrack failed.");
                if (audioCallback != null)
                    audioCallback.audioNotification(-2);
                return -2;
            }
        } else {
            VoipLog.w("[AudioIO] AudioTrack is already init.");
        }

        if (!isPlaying) {
            // A track that is not initialised, or is already playing, is torn down and reported
            // as -2.
            if (AudioTrack.STATE_INITIALIZED != audioTrack.getState() || audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                stopPlay(false);
                VoipLog.e("[AudioIO] AudioTrack start play failed");
                if (audioCallback != null)
                    audioCallback.audioNotification(-2);
                return -2;
            }

            audioTrack.play();

            audioPlayerThread = new ThreadPlaying();
            audioPlayerThread.start();
            // Setting this to true tells the recording thread to stop writing to the track itself.
            isThreadPlaying = true;
            isPlaying = true;
        } else {
            VoipLog.w("[AudioIO] AudioTrack is already playing.");
        }

        return AUDIO_DEVICE_NO_ERROR;
    }

    @Override
    public int doStopPlay(boolean byAudioFocus) {
        if (isPlaying) {
            if (isThreadPlaying) {
                // The flag is raised before the join, so the thread leaves its loop after its
                // current blocking write returns.
                audioPlayerThread.toStop = true;
                if (Thread.currentThread() != audioPlayerThread) { // joining from the playing thread itself would dead lock.
                    try {
                        audioPlayerThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The reference and flag are cleared even on a self-stop from the playing thread,
            // where no join took place.
            audioPlayerThread = null;
            isThreadPlaying = false;

            // Stopping follows the join, so on the usual path no write is in flight on the track
            // when it stops.
            audioTrack.stop();
            isPlaying = false;
            playTimes = 0;
            VoipLog.d("VoipAudioDeviceJava doStopPlay");
        }

        // Release runs whether or not playback was active, so a track left behind by a failed
        // start is also freed and the next start builds a new one.
        if (isPlayerInit) {
            audioTrack.release();
            audioTrack = null;
            isPlayerInit = false;
        }
        return AUDIO_DEVICE_NO_ERROR;
    }

    class ThreadRecording extends Thread {
        /**
         * Written by doStopRecord; the loop checks it once per capture read.
         */
        public volatile boolean toStop = false;

        /**
         * Latched after the -4 notification, so each thread instance sends it at most once.
         */
        public boolean isSendError = false;

        @Override
        public void run() {
            setName("Java ThreadRecording");
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Sized to hold both a recorded frame and the player frame that the playback branch
            // below reads into the same buffer.
            byte[] pcmData = new byte[Math.max(recorderFrameSize, playerFrameSize)];

            // Counts full frames only while zero detection is active, because the && below skips
            // the increment once detection is off.
            int recordIndex = 0;

            // Counts short reads and, after the warm-up, all-zero frames; it is reset only when a
            // non-zero frame is found during detection, so the counted frames need not be
            // consecutive.
            int numFrames = 0;
            // Zero detection runs only when ifNeedDetectZero is set.
            boolean needDetectAllZero = true;
            if (!ifNeedDetectZero) {
                needDetectAllZero = false;
            }

            // The echo canceller is attached to this recorder's session when the platform offers
            // one; a failed enable is only logged. It is released when the thread ends.
            AcousticEchoCanceler aec = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                    AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                if (aec != null) {
                    AudioEffect.Descriptor descriptor = aec.getDescriptor();

                    VoipLog.d("AcousticEchoCanceler name: " + descriptor.name + ", " +
                            "implementor: " + descriptor.implementor + ", " +
                            "uuid: " + descriptor.uuid);

                    int ret = aec.setEnabled(true);
                    if (ret != 0) {
                        VoipLog.d("But.. SET AEC failed");
                    }
                }

            }

            while (!toStop) {
                // When no playback thread runs but a track exists, this thread drives playback by
                // writing one frame before each capture read. The track is read once, as a stop on
                // another thread may clear the field.
                AudioTrack track = audioTrack;
                if (!isThreadPlaying && track != null) {
                    int readSize = 0;
                    if (isLocalFileTest) {
                        readSize = getLocalAudioData(pcmData, playerFrameSize);
                    } else {
                        readSize = getAudioData(pcmData, playerFrameSize, playerSampleRateInHz);
                    }

                    if (playerFrameSize != readSize) {
                        Arrays.fill(pcmData, (byte) 0x0);
                    }
                    if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        track.write(pcmData, 0, readSize);
                    }
                }

                // Capture reuses the same buffer the playback branch above has just written from,
                // so the two steps share it within each pass.
                int readLen = audioRecord.read(pcmData, 0, recorderFrameSize);
                recordTimes++;
                if (recordTimes > 500) {
                    VoipLog.d("[VoipAudioDeviceJava] ThreadRecording running recorderFrameSize= " + recorderFrameSize + ",readLen=" + readLen);
                    recordTimes = 0;
                }

                // Only a read that fills the whole frame is passed to native code; any other
                // length, including negative error codes, counts as a bad frame.
                if (recorderFrameSize == readLen) {
                    setAudioData(pcmData, readLen, recorderSampleRateInHz);
                    // 忽略前500帧
                    if (needDetectAllZero && recordIndex++ > 500) {
                        boolean allZero = true;
                        // The first non-zero byte permanently turns detection off and clears
                        // numFrames, so later silence is no longer counted.
                        for (int i = 0; i < readLen; i++) {
                            if (0 != pcmData[i]) {
                                allZero = false;
                                needDetectAllZero = false;
                                numFrames = 0;
                                break;
                            }
                        }
                        if (allZero) {
                            numFrames++;
                        }
                    }
                } else {
                    numFrames++;
                }

                // The -4 notification fires when numFrames reaches 300 or a read returns -3
                // (AudioRecord.ERROR_INVALID_OPERATION), provided a callback is set and it was not
                // already sent; for example 300 short reads, or 300 all-zero frames after frame
                // 501.
                if ((numFrames < 300 && -3 != readLen) || audioCallback == null || isSendError) {
                    continue;
                }

                isSendError = true;
                audioCallback.audioNotification(-4);

            }
            // The echo canceller lives only as long as this thread and is released after the loop
            // ends.
            if (aec != null) {
                aec.release();
            }
        }
    }

    @Override
    public int doStartRecord() {
        if (!isRecorderInit) {
            // The minimum buffer size is scaled below, with no fixed frame count.
            int minRecBufSize = AudioRecord.getMinBufferSize(
                    recorderSampleRateInHz, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            try {
                VoipLog.d("recorderAudioSource =" + recorderAudioSource);
                // When the vendor string matches and the IO type is VOIP the buffer is twice the
                // minimum; every other case uses five times the minimum.
                if (config.vendor.equals("Xiaomi") && (getAudioIoType() == VoipAudioIO.AUDIO_IO_TYPE.VOIP)) {
                    audioRecord = new AudioRecord(recorderAudioSource,
                            recorderSampleRateInHz, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, minRecBufSize * 2);
                } else {
                    audioRecord = new AudioRecord(recorderAudioSource,
                            recorderSampleRateInHz, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, minRecBufSize * 5);
                }
                // Set only after the constructor succeeds; on failure the exception is printed, -2
                // goes to the callback and -2 is returned.
                isRecorderInit = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                VoipLog.e("[AudioIO] create AudioRecord failed.");
                if (audioCallback != null)
                    audioCallback.audioNotification(-2);
                return -2;
            }
        } else {
            VoipLog.w("[AudioIO] AudioRecord is already init.");
        }

        if (!isRecording) {
            // A recorder that is not initialised is released through stopRecord and -2 is
            // returned.
            if (AudioRecord.STATE_INITIALIZED != audioRecord.getState()) {
                stopRecord();
                VoipLog.e("[AudioIO] AudioRecord start record failed");
                if (audioCallback != null)
                    audioCallback.audioNotification(-2);
                return -2;
            }

            // Recording starts before the thread runs, so the thread's first read is made on an
            // active recorder.
            audioRecorderThread = new ThreadRecording();
            audioRecord.startRecording();
            audioRecorderThread.start();
            isRecording = true;
        } else {
            VoipLog.w("[AudioIO] AudioRecord is already recording.");
        }

        return AUDIO_DEVICE_NO_ERROR;
    }

    @Override
    public int doStopRecord() {
        if (isRecording) {
            // The stop flag is raised first; the thread finishes its current blocking read and
            // exits before the recorder is stopped.
            audioRecorderThread.toStop = true;
            if (Thread.currentThread() != audioRecorderThread) { // joining from the recording thread itself would dead lock.
                try {
                    audioRecorderThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cleared even on a self-stop, where no join happened.
            audioRecorderThread = null;

            audioRecord.stop();
            isRecording = false;
            recordTimes = 0;
            VoipLog.d("VoipAudioDeviceJava doStopRecord");
        }

        // Release runs even when no recording was active, so a recorder from a failed start is
        // freed as well.
        if (isRecorderInit) {
            audioRecord.release();
            audioRecord = null;
            isRecorderInit = false;
        }
        return AUDIO_DEVICE_NO_ERROR;
    }


    /**
     * Local test-file state: the cache holds the loaded file, the index is the next byte to play,
     * and the size is how much of the cache was filled.
     */
    private byte[] localFileCache = null;
    private int localFileReadIndex = 0;
    private int localFileCacheSize = 0;

    /**
     * Native source of playback PCM; both playback paths treat any return value other than
     * dataSize as a short read.
     */
    private native int getAudioData(byte[] audioData, int dataSize, int sampleRateInHz);

    /**
     * Native sink that receives each full captured frame together with the recorder sample rate.
     */
    private native void setAudioData(byte[] audioData, int dataSize, int sampleRateInHz);

    @Override
    public VoipAudioIO.AUDIO_DEVICE_TYPE getDeviceType() {
        return VoipAudioIO.AUDIO_DEVICE_TYPE.JAVA;
    }

    @Override
    public void setLocalTestFile(boolean isTest, String dataFilePath) {
        isLocalFileTest = isTest;

        if (isLocalFileTest) {
            // The cache holds 1,024,000 bytes, which is 3,200 chunks of 320 bytes; a longer file
            // is loaded up to that size.
            localFileCache = new byte[1024 * 1000];

            // Loading stops at end of file or when the cache is full; 3,200 chunks fill the whole
            // cache.
            try (RandomAccessFile randomFile = new RandomAccessFile(dataFilePath, "r")) {
                int index = 0;
                byte[] buf = new byte[320];
                while (index * 320 < localFileCache.length && randomFile.read(buf, 0, 320) > 0) {
                    System.arraycopy(buf, 0, localFileCache, index++ * 320, 320);
                }

                // The cached size is the chunk count times 320 and is the limit that
                // getLocalAudioData wraps against.
                localFileCacheSize = index * 320;

                VoipLog.d("[VoipAudioDeviceJava][setLocalFileTest] load file to cache done, size = " + localFileCacheSize);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies one frame from the cache at the read cursor and always reports a full frame. For
     * example, with a cached size of 1,280 and 320-byte frames, frames are taken at offsets 0,
     * 320, 640 and 960, after which the cursor wraps to 0.
     */
    private int getLocalAudioData(byte[] data, int dataSize) {
        System.arraycopy(localFileCache, localFileReadIndex, data, 0, dataSize);
        localFileReadIndex += dataSize;
        // Wraps when the next frame would not fit in the cached size, so no copy reads past it.
        if (localFileReadIndex + dataSize > localFileCacheSize) {
            localFileReadIndex = 0;
        }

        return dataSize;
    }


}
