/*
 * Delegates playback and capture to a native OpenSL layer, where a single init call sets up both
 * directions. Either start method runs that init when it is needed and then marks both the player
 * and the recorder as initialised. Each stop ends its own direction and uninitialises the native
 * layer only when the other direction is idle. All four start and stop methods are synchronized,
 * so these paired flags change under one lock. Native code reports its errors back through
 * jniCallback.
 */
package me.torrenor.voip;

public class VoipAudioDeviceOpenSL extends VoipAudioDevice {

    private native boolean OpenSLInit(int recorderAudioSource, int playerStreamType);
    private native void OpenSLUninit();
    private native void OpenSLStartPlaying();
    private native void OpenSLStopPlaying();
    private native void OpenSLStartRecording();
    private native void OpenSLStopRecording();
    private native void OpenSLSetLocalFileTest(boolean isTest, String dataFilePath);

    @Override
    public VoipAudioIO.AUDIO_DEVICE_TYPE getDeviceType() {
        return VoipAudioIO.AUDIO_DEVICE_TYPE.OPENSL;
    }

    @Override
    public synchronized int doStartPlay(VoipAudioDeviceCallback callback) {
        if (!isPlayerInit) {
            // If init fails, nothing starts and -2 goes to the callback, yet the method still
            // returns AUDIO_DEVICE_NO_ERROR.
            if (OpenSLInit(recorderAudioSource, playerStreamType)) {
                isPlayerInit = true;
                isRecorderInit = true;
            } else {
                stopPlay(false);
                VoipLog.e("[AudioIO] OpenSL init failed when startPlay");
                if (audioCallback != null)
                    audioCallback.audioNotification(-2);
            }
        }

        if (isPlayerInit) {
            OpenSLStartPlaying();
            isPlaying = true;
        }

        return AUDIO_DEVICE_NO_ERROR;
    }

    @Override
    public synchronized int doStopPlay(boolean byAudioFocus) {
        if (isPlaying) {
            OpenSLStopPlaying();
            isPlaying = false;
        }

        // The native state serves both directions, so it is torn down only when recording is idle
        // too.
        if (!isRecording) {
            OpenSLUninit();

            isRecorderInit = false;
            isPlayerInit = false;
        }

        return AUDIO_DEVICE_NO_ERROR;
    }

    @Override
    public synchronized int doStartRecord() {
        if (!isRecorderInit) {
            // The same shared init as in doStartPlay, so a player started earlier skips this
            // block.
            if (OpenSLInit(recorderAudioSource, playerStreamType)) {
                isPlayerInit = true;
                isRecorderInit = true;
            } else {
                stopRecord();
                VoipLog.e("[AudioIO] OpenSL init failed when startRecord");
                if (audioCallback != null)
                    audioCallback.audioNotification(-2);
            }
        }

        if (isRecorderInit) {
            OpenSLStartRecording();
            isRecording = true;
        }

        return AUDIO_DEVICE_NO_ERROR;

    }

    @Override
    public synchronized int doStopRecord() {

        if (isRecording) {
            OpenSLStopRecording();
            isRecording = false;
        }

        // Uninitialising waits until playback has also stopped.
        if (!isPlaying) {
            OpenSLUninit();

            isRecorderInit = false;
            isPlayerInit = false;
        }

        return AUDIO_DEVICE_NO_ERROR;
    }

    @Override
    public void setLocalTestFile(boolean isTest, String dataFilePath) {
        OpenSLSetLocalFileTest(isTest, dataFilePath);
    }

    /**
     * Native code calls this to forward an error code unchanged to the audio callback, if one is
     * set.
     */
    public void jniCallback(int errorCode) {
        if (audioCallback != null)
            audioCallback.audioNotification(errorCode);
    }
}
