/*
 * Coordinates Android call, message, ringtone and music audio. Callers start and stop playing and
 * recording, while VoipAudioManager handles audio focus, mode and routing and a VoipAudioDevice
 * from VoipAudioDevice.getInstance does the actual I/O. Most public operations run under one
 * ReentrantLock, and the volatile flags isPlaying, isRecording, isUseEarpiece, isBluetooth and
 * currentIoType keep what the last start or route change set. For VOIP the order matters:
 * startPlaying sets the audio mode and obtains the device before startRecording accepts VOIP, and
 * stopPlaying is expected after stopRecording. Focus loss, focus gain and play-finished events
 * arrive through the two callback interfaces and pause, resume or stop the current device.
 */
package me.torrenor.voip;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import java.util.concurrent.locks.ReentrantLock;

public class VoipAudioIO implements VoipAudioManager.VoipAudioFocusChangeCallback, VoipAudioDevice.VoipAudioDeviceCallback {

    /**
     * Kind of audio session; toString returns the lower-case label, which is what appears in log
     * lines that concatenate currentIoType.
     */
    public static enum AUDIO_IO_TYPE {
        NONE("none"), VOIP("voip"), AUDIO_MESSAGE("audio message"), RINGTONE("ring tone"), VIDEO_MESSAGE("video message"), MESSAGERECV("message recv"), PLAYMUSIC("play music");

        private String type;

        AUDIO_IO_TYPE(String type) {
            this.type = type;
        }

        public String toString() {
            return type;
        }
    }

    /**
     * Labels for device implementations; toString gives the label text rather than the constant
     * name.
     */
    public static enum AUDIO_DEVICE_TYPE {
        NONE("none"), JAVA("java"), OPENSL("opensl"), MEDIA_PLAYER("media player");

        private String type;

        AUDIO_DEVICE_TYPE(String type) {
            this.type = type;
        }

        public String toString() {
            return type;
        }
    }

    /**
     * Invoked from audioFocusGainProcess after a device of any type other than RINGTONE or
     * PLAYMUSIC is resumed or re-routed.
     */
    interface ClearAudioCacheCallback {
        void onClearAudioCache();
    }

    /**
     * Wraps the platform AudioManager and receives this object as its focus-change callback.
     */
    private VoipAudioManager audioManager;
    /**
     * Device last returned by VoipAudioDevice.getInstance; replaced on each start and route change
     * and null before the first one.
     */
    private VoipAudioDevice audioDevice;
    private VoipConfig config;
    private volatile boolean isPlaying = false;
    private volatile boolean isRecording = false;
    /**
     * True when output goes to the earpiece, either because it was requested or because
     * startPlayingProcess found a connected headset.
     */
    private volatile boolean isUseEarpiece = false;
    private volatile boolean isBluetooth = false;
    /**
     * Earpiece request exactly as passed to startPlaying, before the headset override;
     * setUseEarpiece compares against it.
     */
    private volatile boolean isHandset = false;
    /**
     * Last value given to setUseEarpiece, read by setAudioRouteProcessSync to see whether the
     * requested earpiece state differs from the applied one.
     */
    private volatile boolean newEarpieceState ;
    /**
     * Type of the session last started; stopPlaying resets it to NONE only for MESSAGERECV.
     */
    private volatile AUDIO_IO_TYPE currentIoType;

    private VoipAndroid.AudioCallback audioCallback = null;
    /**
     * Sticky: getSpeakerGain keeps the last non-null game flag for later calls that pass null.
     */
    private volatile boolean isGameMode = false;

    /**
     * Activity whose volume keys are bound to the player stream; cleared by stopPlaying.
     */
    private Activity currentActivity;

    private final Context mContext;

    private ClearAudioCacheCallback clearAudioCacheCallback = null;

    /**
     * Also copies config into the static fields of VoipAudioDevice and VoipAudioManager, so
     * devices created later read the same settings; the low-latency feature check is only logged.
     */
    public VoipAudioIO(AudioManager manager, VoipConfig config, Context context) {
        audioManager = new VoipAudioManager(this, manager);
        this.config = config;
        VoipAudioDevice.config = config;
        VoipAudioManager.config = config;
        mContext = context;

        boolean hasLowLatencyFeature =
                mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
        VoipLog.d("[VoipAudioIO][VoipAudioIO] hasLowLatencyFeature = " + hasLowLatencyFeature);
    }

    /**
     * Updates the instance copy and both static copies together, the same way the constructor
     * does.
     */
    void setConfig(VoipConfig config){
        this.config = config;
        VoipAudioDevice.config = config;
        VoipAudioManager.config = config;
    }

    /**
     * Lets the caller load a data source into the newly obtained device after mode and route are
     * set but before startPlay.
     */
    public static interface VoipAudioDataSourceSetter {
        public void doSetDataSource(VoipAudioDevice audioDevice);
    }

    /**
     * Reentrant, so a thread already holding it can call stopPlaying from startPlaying without
     * deadlocking.
     */
    private ReentrantLock audioIOLock = new ReentrantLock();
    private void ioLock() {
        audioIOLock.lock();
    }
    private void ioUnlock() {
        audioIOLock.unlock();
    }

    /**
     * Reapplies routing for an active session. During a call with Bluetooth connected it
     * re-enables the SCO record route; outside a call it resets mode and device only while
     * something is playing. A wired headset overrides the earpiece request for the mode, and a
     * connected Bluetooth or headset forces the device reset with true.
     */
    public void resetSpecialAudioDevice(boolean useEarpiece, boolean inAudioCall) {
        VoipLog.d("[VoipAudioIO][resetSpecialAudioDevice] isplaying = " + isPlaying + "; inAudioCall = " + inAudioCall);
        ioLock();
        try {
            if (inAudioCall && audioManager.isBluetoothConnected()) {
                VoipLog.d("[VoipAudioIO][resetSpecialAudioDevice] reset bluetooth");
                audioManager.setScoRecordRoute(true);
            }
            // Example: useEarpiece true with a headset plugged in gives
            // resetSpecailAudioMode(false), since true && !true is false, followed by
            // resetSpecialAudioDevice(true).
            if (!inAudioCall && isPlaying) {

                audioManager.resetSpecailAudioMode(useEarpiece && !audioManager.isHeadsetConnected());

                if (audioManager.isBluetoothConnected() || audioManager.isHeadsetConnected()) {
                    VoipLog.d("[VoipAudioIO][resetSpecialAudioDevice] resetDevice true");
                    audioManager.resetSpecialAudioDevice(true);

                } else {
                    VoipLog.d("[VoipAudioIO][resetSpecialAudioDevice] resetDevice with useEarpiece");
                    audioManager.resetSpecialAudioDevice(useEarpiece);
                }
            }
        } finally {
            ioUnlock();
        }
    }

    /**
     * Caller must hold audioIOLock. Saves the current mode and route before changing them so
     * stopPlaying's restoreAudioModeAndRoute can put them back. It then sets the new mode and
     * route, obtains the device, installs the callback and data source, and starts playback.
     */
    private void startPlayingProcess(Activity thisActivity, AUDIO_IO_TYPE ioType, VoipAudioDataSourceSetter setter, boolean useEarpiece) {

        if (thisActivity != null) {
            currentActivity = thisActivity;
        } else {
            VoipLog.w("[VoipAudioIO][startPlayingProcess] current activity is null, maybe cannot set volume.");
        }

        isUseEarpiece = useEarpiece;
        isHandset = useEarpiece;
        // A connected headset counts as earpiece output even when the caller asked for the
        // speaker, while isHandset keeps the original request; useEarpiece false with a headset
        // gives isUseEarpiece true and isHandset false.
        if (!isUseEarpiece) {
            isUseEarpiece = audioManager.isHeadsetConnected();
        }
        isBluetooth = audioManager.isBluetoothConnected();
        VoipLog.d("[VoipAudioIO][startPlayingProcess] start playing....useEarpiece =" + isUseEarpiece);
        audioManager.storeAudioModeAndRoute();
        audioManager.setAudioModeAndRoute(ioType, config, isUseEarpiece, isBluetooth);
        audioDevice = VoipAudioDevice.getInstance(ioType, config, isUseEarpiece, isBluetooth);
        audioDevice.setAudioCallback(audioCallback);
        if (setter != null) {
            setter.doSetDataSource(audioDevice);
        }

        // Only these types pass this object as listener to startPlay, so their device can call
        // onPlayFinished, which stops playing.
        if (ioType == AUDIO_IO_TYPE.RINGTONE || ioType == AUDIO_IO_TYPE.MESSAGERECV || ioType == AUDIO_IO_TYPE.PLAYMUSIC) {
            audioDevice.startPlay(this);
        } else {
            audioDevice.startPlay(null);
        }

        // MESSAGERECV never sets isPlaying; stopPlaying recognises it through currentIoType
        // instead, and a later startPlaying does not stop it first.
        if(ioType != AUDIO_IO_TYPE.MESSAGERECV) {
            isPlaying = true;
        }

        currentIoType = ioType;
        // Binds the activity's hardware volume keys to the stream the device plays on.
        if (thisActivity != null) {
            currentActivity.setVolumeControlStream(audioDevice.getPlayerStreamType());
        }
        audioManager.setAudioIOandStreamType(currentIoType,audioDevice.getPlayerStreamType());

        VoipLog.d("[VoipAudioIO][startPlayingProcess] start playing finished: mode = " + audioManager.getAudioMode() + " , speaker = " + audioManager.isSpeakerphoneON()+" , bluetooth = "+ audioManager.isBluetoothScoON());
    }

    /**
     * A repeat request for the type already playing is ignored, while a different type stops the
     * current session first, re-entering the lock. Focus is requested only when the manager says
     * this type needs it, and playback starts even if that request is refused.
     */
    public void startPlaying(Activity thisActivity, AUDIO_IO_TYPE ioType, VoipAudioDataSourceSetter setter, boolean useEarpiece) {
        ioLock();
        if (isPlaying && currentIoType == ioType) {
            VoipLog.w("[VoipAudioIO][startPlaying] is playing...");
        } else {
            if (isPlaying) {
                VoipLog.w("[VoipAudioIO][startPlaying] is playing... (currentIoType=" + currentIoType + ", ioType=" + ioType + ", will restart.)");
                stopPlaying();
            }

            if(audioManager.ifneedrequestAudioFocus(ioType)){
                VoipLog.d("[VoipAudioIO][startPlaying] needrequeset AudioFocus");
                if (audioManager.requestAudioFocus(ioType, mContext)) {
                    VoipLog.d("[VoipAudioIO] record got audio focus success.");
                } else {
                    VoipLog.w("[VoipAudioIO][startPlaying] not got audio focus.");
                }
                startPlayingProcess(thisActivity,ioType,setter,useEarpiece);

            }
            else{
                VoipLog.d("[VoipAudioIO][startPlaying] don't needrequeset AudioFocus");
                startPlayingProcess(thisActivity,ioType,setter,useEarpiece);
            }


        }
        ioUnlock();
    }

    public void stopPlaying() {
        ioLock();
        // Proceeds when something is playing or a MESSAGERECV session is still current; after a
        // MESSAGERECV start, isPlaying is false but currentIoType is MESSAGERECV, so the device is
        // still stopped and the mode restored.
        if (!isPlaying && currentIoType != AUDIO_IO_TYPE.MESSAGERECV) {
            VoipLog.w("[VoipAudioIO][stopPlaying] is stopped.");
        } else {
            VoipLog.d("[VoipAudioIO][stopPlaying] stop playing....");
            audioDevice.stopPlay(false);
            audioManager.restoreAudioModeAndRoute();
            if (currentIoType != AUDIO_IO_TYPE.MESSAGERECV) {
                VoipLog.d("voip is need abandon");
                audioManager.abandonAudioFocus();
            } else {
                // A stopped MESSAGERECV session is not stopped and restored a second time.
                currentIoType = AUDIO_IO_TYPE.NONE;
            }
            // Route flags are cleared so the next start recomputes them; isHandset, and
            // currentIoType for types other than MESSAGERECV, keep their last values.
            isPlaying = false;
            isUseEarpiece = false;
            isBluetooth = false;
            currentActivity = null;

            // Only logs the out-of-order call; the recording side and isRecording are left as they
            // are.
            if (isRecording) {
                VoipLog.e("[VoipAudioIO][stopPlaying] call stop playing must after stop recording");
            }

            VoipLog.d("[VoipAudioIO][stopPlaying] stop playing finished.");
        }
        ioUnlock();
    }

    /**
     * VOIP recording needs a playback session already running because startPlayingProcess set the
     * mode; other types request focus here and continue even without it.
     */
    public void startRecording(AUDIO_IO_TYPE ioType) {
        ioLock();
        if (isRecording) {
            VoipLog.w("[VoipAudioIO][startRecording] is recording...");
        } else if (ioType == AUDIO_IO_TYPE.VOIP && !isPlaying) {
            VoipLog.w("[VoipAudioIO][startRecording] voip must start playing to set audio mode and get device.");
        } else {

            VoipLog.d("[VoipAudioIO][startRecording] start recording...");
            if (ioType == AUDIO_IO_TYPE.VOIP) {
                VoipLog.d("[VoipAudioIO] VOIP record no need got audio focus.");
            } else {
                if (audioManager.requestAudioFocus(ioType, mContext)) {
                    VoipLog.d("[VoipAudioIO] record got audio focus success.");
                } else {
                    VoipLog.w("[VoipAudioIO][startRecording] not got audio focus.");
                }
            }

            // With Bluetooth connected, the SCO record route is opened before the device is
            // created, and stopRecording closes it again.
            if (audioManager.isBluetoothConnected()) {
                VoipLog.d("[VoipAudioIO][startRecording] set sco route begin....");
                audioManager.setScoRecordRoute(true);
            }
            // Replaces audioDevice; the headset and Bluetooth connection state at this moment
            // selects the device, not isUseEarpiece.
            audioDevice = VoipAudioDevice.getInstance(ioType, config, audioManager.isHeadsetConnected(), audioManager.isBluetoothConnected());
            audioDevice.setAudioCallback(audioCallback);
            audioDevice.startRecord();
            isRecording = true;
            // Overwrites currentIoType, so stopRecording decides on abandoning focus by the type
            // recorded last.
            currentIoType = ioType;

            VoipLog.d("[VoipAudioIO][startRecording] start recording finished.");
        }
        ioUnlock();
    }

    /**
     * Undoes startRecording: stops the device, closes SCO if Bluetooth is still connected, and
     * abandons focus for every type except VOIP, which did not request it in startRecording.
     */
    public void stopRecording() {
        ioLock();
        if (!isRecording) {
            VoipLog.w("[VoipAudioIO][stopRecording] is stopped.");
        } else {
            VoipLog.d("[VoipAudioIO][stopRecording] stop recording...");

            audioDevice.stopRecord();

            if (audioManager.isBluetoothConnected()) {
                VoipLog.d("[VoipAudioIO][stopRecording] close sco route begin....");
                audioManager.setScoRecordRoute(false);
            }

            if (currentIoType != AUDIO_IO_TYPE.VOIP) {
                audioManager.abandonAudioFocus();
            }

            isRecording = false;
            VoipLog.d("[VoipAudioIO][stopRecording] stop recording finished.");
        }
        ioUnlock();
    }

    //returns true if the new route was applied
    private boolean setAudioRouteProcess(boolean useEarpiece, boolean useBluetooth) {
        if (audioManager.isGotFocus() && audioDevice.isPlaying) {
            VoipLog.d("[VoipAudioIO][setAudioRouteProcess] start set audio route...useEarpiece= " + isUseEarpiece);

            isUseEarpiece = useEarpiece;

            audioDevice.pause(false);

            audioManager.setAudioModeAndRoute(currentIoType, config, useEarpiece, useBluetooth);

            audioDevice = VoipAudioDevice.getInstance(currentIoType, config, useEarpiece, useBluetooth);

            // RINGTONE and PLAYMUSIC resume with this object as listener, matching resume and
            // audioFocusGainProcess.
            if (currentIoType == AUDIO_IO_TYPE.RINGTONE || currentIoType == AUDIO_IO_TYPE.PLAYMUSIC) {
                audioDevice.resume(this);
            } else {
                audioDevice.resume(null);
            }
            isBluetooth = useBluetooth;

            if (currentActivity != null) {
                currentActivity.setVolumeControlStream(audioDevice.getPlayerStreamType());
            } else {
                VoipLog.w("[VoipAudioIO][setAudioRouteProcess] current activity is null, maybe cannot set volume.");
            }
            VoipLog.d("[VoipAudioIO][setAudioRouteProcess] start set audio route finished.");
            return true;
        } else {
            VoipLog.w("[VoipAudioIO][setAudioRouteProcess] not got audio focus or not playing.");
        }
        return false;
    }

    /**
     * Returns the session type when the route was changed, and NONE when nothing was needed or
     * setAudioRouteProcess declined; newEarpieceState is stored either way.
     */
    public AUDIO_IO_TYPE setUseEarpiece(boolean use) {
        AUDIO_IO_TYPE ret = AUDIO_IO_TYPE.NONE;
        ioLock();
        VoipLog.d("[VoipAudioManager][setUseEarpiece] use = " + use + " ,handset = " + isHandset + " ,isUseEarpiece = " + isUseEarpiece);
        newEarpieceState = use;
        // Skips when the earpiece state already matches and the original request either matches or
        // agrees with the headset state; isUseEarpiece true, isHandset false, headset connected
        // and use true skips, because false equals !true.
        if (isUseEarpiece == use && (isHandset == use || isHandset == !audioManager.isHeadsetConnected())) {
            VoipLog.w("[VoipAudioIO][setUseEarpiece] not need set earpiece.");
        } else {
            VoipLog.d("[VoipAudioIO][setUseEarpiece] start currentIoType =" + currentIoType);
            // Bluetooth state is read live from the manager here, not taken from isBluetooth.
            if (setAudioRouteProcess(use, audioManager.isBluetoothConnected())) {
                ret = currentIoType;
            }
            VoipLog.d("[VoipAudioIO][setUseEarpiece] finished");
        }
        ioUnlock();
        return ret;
    }

    /**
     * Applies the given route only for a VOIP session whose last setUseEarpiece request differs
     * from the applied earpiece state; otherwise it does nothing.
     */
    private void setAudioRouteProcessSync(final boolean useEarpiece, final boolean useBluetooth) {
        ioLock();
        VoipLog.d("[VoipAudioIO][setAudioRouteProcessSync] newEarpieceState=" + newEarpieceState + ",isUseEarpiece=" + isUseEarpiece + ",currentIoType=" + currentIoType);
        if (newEarpieceState != isUseEarpiece) {
            if (currentIoType == AUDIO_IO_TYPE.VOIP){
                setAudioRouteProcess(useEarpiece, useBluetooth);
                ioUnlock();
                return;
            }
        }
        ioUnlock();
    }
    /**
     * Compares against the isBluetooth flag rather than the live connection, and passes the
     * current headset connection as the earpiece choice.
     */
    public void setBluetooth(final boolean on) {

        ioLock();

        if (isBluetooth == on) {
            VoipLog.w("[VoipAudioIO][setBluetooth] not need set bluetooth.");
        } else {
            VoipLog.d("[VoipAudioIO][setBluetooth] start");

            // Only switching Bluetooth on while playing is delayed; switching off, or any change
            // while idle, goes straight to setAudioRouteProcess, which declines when nothing is
            // playing.
            if (!isBluetooth && isPlaying) {
                // The route change runs 1000 ms later on its own thread under audioIOLock, so a
                // device stopped meanwhile stays stopped; the flag isBluetooth is only updated when
                // that delayed call applies the route.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        VoipLog.d("[VoipAudioIO] setBluetooth setAudioRouteProcess begin after 1000ms");
                        // The headset state used here is read after the delay, not at the time
                        // setBluetooth was called.
                        ioLock();
                        setAudioRouteProcess(audioManager.isHeadsetConnected(), on);
                        ioUnlock();
                    }
                });
                thread.start();
            } else {
                setAudioRouteProcess(audioManager.isHeadsetConnected(), on);
            }

            VoipLog.d("[VoipAudioIO][setBluetooth] finished");
        }
        ioUnlock();
    }

    /**
     * Pauses with false, whereas the focus-loss handlers pass true.
     */
    public void pause() {
        ioLock();
        VoipLog.d("[VoipAudioIO][pause] start");
        if (isPlaying || isRecording) {
            if (audioDevice != null) {
                audioDevice.pause(false);
            } else {
                VoipLog.w("[VoipAudioIO][pause] audioDevice is null.");
            }
        } else {
            VoipLog.w("[VoipAudioIO][pause] not playing or recording.");
        }
        VoipLog.d("[VoipAudioIO][pause] finished");
        ioUnlock();
    }

    /**
     * After resuming a device of a type other than RINGTONE or PLAYMUSIC, a VOIP session meant for
     * the speaker, with the speakerphone off and no Bluetooth connected, gets
     * resetSpecialAudioDevice(false).
     */
    public void resume() {
        ioLock();
        VoipLog.d("[VoipAudioIO][resume] start currentIoType =" + currentIoType +"isUseEarpiece="+isUseEarpiece+",speakerOn="+audioManager.isSpeakerphoneON());
        if (isPlaying || isRecording) {
            if (audioDevice != null) {
                if (currentIoType == AUDIO_IO_TYPE.RINGTONE || currentIoType == AUDIO_IO_TYPE.PLAYMUSIC) {
                    audioDevice.resume(this);
                } else {
                    audioDevice.resume(null);
                    // For one product string this check runs 500 ms later on its own thread
                    // without audioIOLock, reading the volatile flags as they are at that time.
                    if(config.product.equals("Galaxy Note")){

                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                VoipLog.d("[VoipAudioIO][resume] Galaxy Note speakerOn="+audioManager.isSpeakerphoneON());
                                if(!isUseEarpiece && !audioManager.isSpeakerphoneON() && !audioManager.isBluetoothConnected() && currentIoType == AUDIO_IO_TYPE.VOIP){
                                    audioManager.resetSpecialAudioDevice(false);
                                }
                            }
                        });
                        thread.start();

                    }else if(!isUseEarpiece && !audioManager.isSpeakerphoneON() && !audioManager.isBluetoothConnected()&& currentIoType == AUDIO_IO_TYPE.VOIP){
                        audioManager.resetSpecialAudioDevice(false);
                    }
                }
            } else {
                VoipLog.w("[VoipAudioIO][resume] audioDevice is null.");
            }
        } else {
            VoipLog.w("[VoipAudioIO][resume] not playing or recording.");
        }
        VoipLog.d("[VoipAudioIO][resume] finished");
        ioUnlock();
    }

    /**
     * Stored for devices created later and also pushed to the current device, if there is one.
     */
    public void setAudioCallback(VoipAndroid.AudioCallback callback) {
        ioLock();
        audioCallback = callback;
        if (audioDevice != null) {
            audioDevice.setAudioCallback(audioCallback);
        }
        ioUnlock();
    }

    public void setClearAudioCacheCallback(ClearAudioCacheCallback callback) {
        ioLock();
        clearAudioCacheCallback = callback;
        ioUnlock();
    }

    /**
     * Called by devices started with this object as listener; stopPlaying takes the lock itself.
     */
    @Override
    public void onPlayFinished() {
        VoipLog.d("[VoipAudioIO][onPlayFinished] start");
        stopPlaying();
        VoipLog.d("[VoipAudioIO][onPlayFinished] finished");
    }

    /**
     * Pauses the device with true and keeps it in audioDevice so audioFocusGainProcess can resume
     * it.
     */
    @Override
    public void audioFocusLossProcess() {
        ioLock();
        VoipLog.d("[VoipAudioIO][audioFocusLossProcess] start audio focus loss processing...");
        if (audioDevice != null) {
            audioDevice.pause(true);
        } else {
            VoipLog.w("[VoipAudioIO][audioFocusLossProcess] audioDevice is null ");
        }
        VoipLog.d("[VoipAudioIO][audioFocusLossProcess] start audio focus loss processing finished.");
        ioUnlock();
    }

    /**
     * Handles a transient loss exactly as a permanent one, except that the vendor is logged.
     */
    @Override
    public void audioFocusLossTransientProcess() {
        ioLock();
        VoipLog.d("[VoipAudioIO][audioFocusLossTransientProcess] start audio focus loss processing..."+"("+config.vendor+")");
        if (audioDevice != null) {
            audioDevice.pause(true);
        } else {
            VoipLog.w("[VoipAudioIO][audioFocusLossTransientProcess] audioDevice is null ");
        }

        VoipLog.d("[VoipAudioIO][audioFocusLossTransientProcess] start audio focus loss processing finished.");
        ioUnlock();
    }

    /**
     * Ringtone and music resume with this object as listener. Other types resume plainly or, for
     * one vendor string when the manager reports an audio mode change, are re-routed with the
     * stored earpiece and Bluetooth flags, which rebuilds the device; the cache callback runs in
     * both of those cases.
     */
    @Override
    public void audioFocusGainProcess() {
        ioLock();
        VoipLog.d("[VoipAudioIO][audioFocusGainProcess] start audio focus gain processing...");

        if (currentIoType == AUDIO_IO_TYPE.RINGTONE || currentIoType == AUDIO_IO_TYPE.PLAYMUSIC) {
            if (audioDevice != null) {
                audioDevice.resume(this);
            } else {
                VoipLog.w("[VoipAudioIO][audioFocusGainProcess] audioDevice is null ");
            }
        } else {
            if (audioDevice != null) {
                if(config.vendor.equals("HUAWEI") && audioManager.ifChangedAudioMode()){
                    VoipLog.w("[VoipAudioIO][audioFocusGainProcess]set Audioroute after audioMode changed");
                    setAudioRouteProcess(isUseEarpiece,isBluetooth);
                }else{
                    audioDevice.resume(null);
                }
                if (clearAudioCacheCallback != null) {
                    clearAudioCacheCallback.onClearAudioCache();
                }

            } else {
                VoipLog.w("[VoipAudioIO][audioFocusGainProcess] audioDevice is null ");
            }
        }

        VoipLog.d("[VoipAudioIO][audioFocusGainProcess] start audio focus gain processing finished.");
        ioUnlock();
    }

    /**
     * Chooses one gain from config: game mode comes first, then earpiece output split by headset
     * connection, else the far-end gain. Passing null keeps the previous game flag, and the flags
     * are read without audioIOLock. Example: null after an earlier false, with isUseEarpiece true
     * and no headset, gives audioReceiverGain, or 0.5 for one product string.
     */
    public float getSpeakerGain(Boolean isgame) {
        float gain;
        if (isgame != null) {
            isGameMode = isgame;
        }
        if (isGameMode) {
            gain = config.audioFarendGainGame;
        } else {
            if (isUseEarpiece) {
                if (audioManager.isHeadsetConnected()) {
                    gain = config.audioHeadsetGain;
                } else {
                    gain = config.audioReceiverGain;
                    if(config.product.equals("Honor3")){
                        gain = 0.5f;
                    }
                }
            } else {
                gain = config.audioFarendGain;
            }
        }
        VoipLog.d("[VoipAudioIO][getSpeakerGain] game mode = " + isGameMode + ", earpiece = " + isUseEarpiece + ", earpiece connected = " + audioManager.isHeadsetConnected() + ", gain = " + gain);
        return gain;
    }
}
