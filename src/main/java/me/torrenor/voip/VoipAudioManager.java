/*
 * Manages audio focus, audio mode and output route on Android's AudioManager for calls and
 * playback. Focus changes come in through the inner listener and are posted to a handler, which
 * calls back to the owner on a loss or regain, or fades the stream volume down and back up on a
 * duckable loss. Focus is reference-counted: each granted requestAudioFocus adds one, and
 * abandonAudioFocus removes one after a delay, releasing system focus only when the count reaches
 * zero. storeAudioModeAndRoute should run before setAudioModeAndRoute so that
 * restoreAudioModeAndRoute can put back the saved mode, speaker and SCO state.
 */
package me.torrenor.voip;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import me.torrenor.voip.VoipAudioIO.AUDIO_IO_TYPE;

public class VoipAudioManager {
	private VoipAudioFocusChangeCallback callback;
	private AudioManager audioManager;

	/**
	 * Serializes requestAudioFocus with the delayed release in abandonAudioFocus, so the count
	 * check and the system abandon call see one consistent count.
	 */
	private ReentrantLock lock = new ReentrantLock();
	/**
	 * Number of granted focus requests not yet released; system focus is abandoned only when it
	 * falls back to zero.
	 */
	private AtomicInteger gotFocusCount = new AtomicInteger(0);

	/**
	 * Snapshot taken by storeAudioModeAndRoute and read by restoreAudioModeAndRoute; before any
	 * store these hold the Java defaults, 0 and false.
	 */
	private int originAudioMode;
	private boolean originIsSpeakerphoneON;
	private boolean originIsBluetooth;

	/**
	 * True only while a duckable loss has faded the volume down, so the next gain fades back up
	 * instead of calling audioFocusGainProcess.
	 */
	private boolean isPausedinLossCanDuck = false;
	private volatile boolean bluetoothScoOn = false;
	/**
	 * Latest speaker request; a delayed speaker switch is applied only if this still equals the
	 * value it was started with.
	 */
	private volatile boolean speakerphoneRequest = false;

	private static final int FOCUSCHANGE = 1;

	private static final int FADEDOWN = 2;
	private static final int FADEUP = 3;

	private VoipAudioIO.AUDIO_IO_TYPE ioType;
	private int streamtype;
	/**
	 * Volume that fading returns to; read from the stream when the stream type is set and again on
	 * each duckable loss.
	 */
	private int iVolumeIndex;
	/**
	 * Mode chosen by the last setAudioModeAndRoute, compared against the current mode by
	 * ifChangedAudioMode.
	 */
	private int toMode;
	private OnAudioFocusChangeListener processListener;

	/**
	 * Shared settings whose product is read in setSpeakerphoneON, so this must be assigned before
	 * that method runs.
	 */
	protected static VoipConfig config;

	public VoipAudioManager(VoipAudioFocusChangeCallback callback, AudioManager audioManager) {
		this.callback = callback;
		this.audioManager = audioManager;

		processListener = new OnAudioFocusChangeListener();
	}

	public void setAudioIOandStreamType(AUDIO_IO_TYPE ioType, int streamtype) {
		this.ioType = ioType;
		this.streamtype = streamtype;

		if (audioManager != null) {
			// Baseline for fading; if no duckable loss re-reads it, FADEUP climbs back to this
			// value.
			iVolumeIndex = audioManager.getStreamVolume(this.streamtype);
			VoipLog.d("[VoipAudioManager][setAudioIOandStreamType]" + iVolumeIndex
					+ ",streamtype is " + this.streamtype);
		}
	}

	/**
	 * The fade level starts from the stream volume saved on a duckable focus loss, and the fade up
	 * goes on from where the fade down stopped.
	 */
	private Handler mAudioManagerHandler = new Handler() {
		// Current fade level; its initializer runs while iVolumeIndex is still 0, so it only means
		// something after a duckable loss resets it.
		int volumeIndex = iVolumeIndex;

		@Override
		public void handleMessage(Message msg) {
			// The no-argument Handler binds to the Looper of the thread that built the manager, so
			// focus events and fade steps run there one at a time, in order.
			switch (msg.what) {
			case FOCUSCHANGE:
				switch (msg.arg1) {
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					VoipLog.d("[VoipAudioManager][FocusChange]AUDIOFOCUS_LOSS_TRANSIENT");
					// Stops a fade-up still in progress so the volume is not raised while the
					// owner pauses.
					mAudioManagerHandler.removeMessages(FADEUP);
					isPausedinLossCanDuck = false;
					if (callback != null) {
						callback.audioFocusLossTransientProcess();
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					VoipLog.d("[VoipAudioManager][FocusChange]AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
					// Re-reads the volume so the fade starts from, and later returns to, the level
					// in use at this moment.
					iVolumeIndex = audioManager.getStreamVolume(streamtype);
					volumeIndex = iVolumeIndex;
					mAudioManagerHandler.removeMessages(FADEUP);
					mAudioManagerHandler.sendEmptyMessage(FADEDOWN);
					isPausedinLossCanDuck = true;
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					VoipLog.d("[VoipAudioManager][FocusChange]AUDIOFOCUS_LOSS");
					mAudioManagerHandler.removeMessages(FADEUP);
					isPausedinLossCanDuck = false;
					if (callback != null) {
						callback.audioFocusLossProcess();
					}
					break;
				case AudioManager.AUDIOFOCUS_GAIN:
				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
					VoipLog.d("[VoipAudioManager][FocusChange]AUDIOFOCUS_GAIN");
					// After a duckable loss the owner was never told of a loss, so only the volume
					// is restored.
					if (isPausedinLossCanDuck) {
						VoipLog.d("[VoipAudioManager][FocusChange]restore volume");
						mAudioManagerHandler.removeMessages(FADEDOWN);
						mAudioManagerHandler.sendEmptyMessage(FADEUP);
						isPausedinLossCanDuck = false;
					} else {
						if(callback != null) {
							VoipLog.d("[VoipAudioManager][FocusChange]Don't need restore volume");
						  callback.audioFocusGainProcess();
						}
					}
					break;
				// Any other focus value only clears the duck flag.
				default:
					isPausedinLossCanDuck = false;
					break;
				}
				break;
			case FADEDOWN:
				// Steps down by 2 every 10 ms while above 7. With a saved index of 12: 10, 8, then
				// 6 becomes 7 and the fade stops. With a saved index of 5 the first step gives 3,
				// which is reset to 5, leaving the volume unchanged.
				volumeIndex -= 2;
				if (volumeIndex > 7) {
					mAudioManagerHandler.sendEmptyMessageDelayed(FADEDOWN, 10);
				} else {
					if (iVolumeIndex > 6)
						volumeIndex = 7;
					else
						volumeIndex = iVolumeIndex;
				}
				VoipLog.d("[VoipAudioManager][FADEDOWN]setVolume = " + volumeIndex);
				audioManager.setStreamVolume(streamtype, volumeIndex, 0);
				break;
			case FADEUP:
				// Steps up by 2 every 10 ms and clamps to the saved index. From 7 toward 12: 9,
				// 11, then 13 is clamped to 12 and the fade ends.
				volumeIndex += 2;
				if (volumeIndex < iVolumeIndex) {
					mAudioManagerHandler.sendEmptyMessageDelayed(FADEUP, 10);
				} else {
					volumeIndex = iVolumeIndex;
				}
				VoipLog.d("[VoipAudioManager][FADEUP]setVolume = " + volumeIndex);
				audioManager.setStreamVolume(streamtype, volumeIndex, 0);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Forwards each focus change to the handler, so it is processed on the handler thread in order
	 * with any pending fade steps.
	 */
	class OnAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
		public void onAudioFocusChange(int focusChange) {
			mAudioManagerHandler.obtainMessage(FOCUSCHANGE, focusChange, 0).sendToTarget();
		}
	}

	public static interface VoipAudioFocusChangeCallback {
		void audioFocusLossProcess();

		void audioFocusLossTransientProcess();

		void audioFocusGainProcess();
	}
	
    /**
     * Returns false only for MESSAGERECV; every other type needs focus.
     */
    public boolean ifneedrequestAudioFocus(AUDIO_IO_TYPE ioType) {
        if(ioType == AUDIO_IO_TYPE.MESSAGERECV)
    	  return false;
        else
          return true;
    }
    
	/**
	 * Returns true at the first running process whose name contains one of three fixed substrings
	 * after its first character; an exception while walking the list is printed and the result
	 * stays false.
	 */
	private boolean hasSpecialMusicProcess(Context context)
	{
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);   
		List<ActivityManager.RunningAppProcessInfo> run = am.getRunningAppProcesses();   
		context.getPackageManager();
		boolean isSpecialMusic = false;

		try{
			for (Iterator<ActivityManager.RunningAppProcessInfo> i = run.iterator(); i.hasNext();) {   
				ActivityManager.RunningAppProcessInfo ra = i.next();
				if(ra.processName.indexOf("kugou")>0 || ra.processName.indexOf("duomi")>0||
						ra.processName.indexOf("ttpod")>0){
					isSpecialMusic = true;
					VoipLog.d("alex has kugou or duomi or ttpod");
					return isSpecialMusic;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return isSpecialMusic;
	}

	/**
	 * Always asks for transient gain on STREAM_MUSIC, whatever stream type was set earlier; ioType
	 * is only logged. Each grant adds one to the count, and the lock is released on both paths.
	 */
	public boolean requestAudioFocus(AUDIO_IO_TYPE ioType, Context context) {
		lock.lock();
		int requestType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;

		VoipLog.d("[VoipAudioManager][requestAudioFocus]requested : " + requestType +", iotype:"+ioType);

		if (audioManager.requestAudioFocus(processListener, AudioManager.STREAM_MUSIC,
				requestType) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			VoipLog.d("[VoipAudioManager][requestAudioFocus] got audio focus");

			int count = gotFocusCount.incrementAndGet();
			VoipLog.d("[VoipAudioManager][requestAudioFocus] [ "+Thread.currentThread().getId()+"] count = " + count);

			lock.unlock();
			return true;
		} else {
			VoipLog.d("[VoipAudioManager][requestAudioFocus] failed.");
			lock.unlock();
			return false;
		}
	}

	/**
	 * Returns true at once; the 2-second wait and the release run on a new thread, so a request
	 * made within that window keeps the count above zero and system focus held.
	 */
	public boolean abandonAudioFocus() {
		// Focus is released on a background thread after a delay
		new Thread(new Runnable() {
            @Override
            public void run() {
            	try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
                lock.lock();
                // Keeps the count from going below zero when abandon is called more often than
                // focus was granted.
                if(isGotFocus()) {
                	gotFocusCount.decrementAndGet();
                }
                VoipLog.d("[VoipAudioManager][abandonAudioFocus] [ "+Thread.currentThread().getId()+"] count = " + gotFocusCount.get());
				if (gotFocusCount.get() == 0) {
					if (audioManager.abandonAudioFocus(processListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
						VoipLog.d("[VoipAudioManager][aboundAudioFocus] abandon audio focus.");
					} else {
						VoipLog.d("[VoipAudioManager][aboundAudioFocus] failed.");
					}
				}
                lock.unlock();

            }
        }).start();
		
		return true;
	}

	public boolean isGotFocus() {
		return (gotFocusCount.get() > 0);
	}

	public boolean isHeadsetConnected() {
		return audioManager.isWiredHeadsetOn();
	}

	public boolean isBluetoothConnected() {
		return audioManager.isBluetoothA2dpOn();
	}

	public int getAudioMode() {
		return audioManager.getMode();
	}

	public boolean isSpeakerphoneON() {
		return audioManager.isSpeakerphoneOn();
	}

	public void setSpeakerphoneON(boolean on) {
		VoipLog.d("voipaudiomanager setSpeakerphoneON ON =" + on + ",isSpeakerphoneON() = "
				+ isSpeakerphoneON());
		// On the "MI 5" product, turning the speaker on while in MODE_IN_COMMUNICATION is done 200
		// ms later on another thread, unless a later call asked otherwise. The method returns before
		// the route has changed.
		speakerphoneRequest = on;
		// Does nothing when the route already matches; speakerphoneRequest is written first so a
		// delayed switch still pending sees the newest request.
		if (isSpeakerphoneON() != on) {
			if (config.product.equals("MI 5") && on) {
				int mode = audioManager.getMode();
				if (mode == AudioManager.MODE_IN_COMMUNICATION) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (speakerphoneRequest == on) {
								audioManager.setSpeakerphoneOn(on);
							}
						}
					}).start();
					// Returns before the route changes; the delayed thread applies it.
					return;
				}
			}
			audioManager.setSpeakerphoneOn(on);
		}
	}

	public boolean isBluetoothScoON() {
		return audioManager.isBluetoothScoOn();
	}

	public void storeAudioModeAndRoute() {
		originAudioMode = audioManager.getMode();
		originIsSpeakerphoneON = audioManager.isSpeakerphoneOn();
		originIsBluetooth = audioManager.isBluetoothScoOn();

		VoipLog.d("[VoipAudioManager][storeAudioModeAndRoute] store audio setting mode = "
				+ originAudioMode + ", speakerphone = " + originIsSpeakerphoneON + ", bluetooth = "
				+ originIsBluetooth);
	}

	/**
	 * Puts the mode back only if it differs, then restores the speaker and SCO state saved by
	 * storeAudioModeAndRoute.
	 */
	public void restoreAudioModeAndRoute() {
		if (audioManager.getMode() != originAudioMode) {
			audioManager.setMode(originAudioMode);
		}

		restoreAudioRoute();

		VoipLog.d("[VoipAudioManager][storeAudioModeAndRoute] restore audio setting mode = "
				+ audioManager.getMode() + ", speakerphone = " + audioManager.isSpeakerphoneOn()
				+ ", bluetooth = " + audioManager.isBluetoothScoOn());
	}
	
	public boolean ifChangedAudioMode() {
		VoipLog.w("[VoipAudioManager][ifChangedAudioMode]tomode = "+ toMode+",OriAudioMode = "+getAudioMode());
		return (toMode != getAudioMode());
	}

	/**
	 * Chooses a target mode, applies it unless the phone is in MODE_IN_CALL, then sets the speaker
	 * and SCO route. For example, no Bluetooth, earpiece requested and no wired headset gives
	 * MODE_IN_COMMUNICATION; the same with a headset and a RINGTONE type gives MODE_NORMAL. The
	 * audioMode used is the parameter's, not the static config's.
	 */
	public void setAudioModeAndRoute(AUDIO_IO_TYPE ioType, VoipConfig config, boolean isEarpiece,
			boolean isBluetooth) {
		VoipLog.d("[VoipAudioManager][setAudioModeAndRoute] try set: audio mode = "
				+ config.audioMode + ", earpiece = " + isEarpiece + ", bluetooth = " + isBluetooth);

		if (isBluetooth) {
			// With Bluetooth, VOIP or an earpiece without a wired headset gets communication mode,
			// which setAudioRoute requires before it starts SCO.
			if ((ioType == AUDIO_IO_TYPE.VOIP || (isEarpiece && !isHeadsetConnected()))) {
				toMode = AudioManager.MODE_IN_COMMUNICATION;
			} else {
				toMode = AudioManager.MODE_NORMAL;
			}
		} else {
			if (isEarpiece && !isHeadsetConnected()) {
				toMode = AudioManager.MODE_IN_COMMUNICATION;				

			} else {
				if (ioType == AUDIO_IO_TYPE.AUDIO_MESSAGE || ioType == AUDIO_IO_TYPE.VIDEO_MESSAGE 
						|| ioType == AUDIO_IO_TYPE.MESSAGERECV || ioType == AUDIO_IO_TYPE.PLAYMUSIC
						|| ioType == AUDIO_IO_TYPE.RINGTONE) 
				{
					toMode = AudioManager.MODE_NORMAL;
				} else
				    toMode = config.audioMode;
			}
		}
		// A phone call's mode is never overridden.
		if(toMode != getAudioMode() && getAudioMode() != AudioManager.MODE_IN_CALL) {			
		    this.audioManager.setMode(toMode);
		} 
		setAudioRoute(isEarpiece, isBluetooth);

		VoipLog.d("[VoipAudioManager][setAudioModeAndRoute] set result: audio mode = "
				+ audioManager.getMode() + ", speakerphone = " + audioManager.isSpeakerphoneOn()
				+ ", bluetooth sco = " + audioManager.isBluetoothScoOn());
	}

	/**
	 * Moves to communication mode for handset use and to normal mode otherwise, leaving
	 * MODE_IN_CALL and an already matching mode untouched.
	 */
	public void resetSpecailAudioMode(final boolean isHandset) {
		if (isHandset) {
			if (getAudioMode() != AudioManager.MODE_IN_COMMUNICATION	&& getAudioMode() != AudioManager.MODE_IN_CALL) {
				VoipLog.d("[VoipAudioManager][resetSpecialAudioMode]setAudioMode result COMMUNICATION!");
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				
			}
		} else {
			if (getAudioMode() != AudioManager.MODE_NORMAL && getAudioMode() != AudioManager.MODE_IN_CALL) {
				VoipLog.d("[VoipAudioManager][resetSpecialAudioMode]setAudioMode result NORMAL!");
				audioManager.setMode(AudioManager.MODE_NORMAL);
			}
		}
	}

	/**
	 * Returns at once; about 200 ms later a new thread turns the speaker on when useEarpiece is
	 * false and off when it is true.
	 */
	public void resetSpecialAudioDevice(final boolean useEarpiece) {
		if (audioManager != null) {
			
			VoipLog.d("[VoipAudioManager][setPhoneSpeakeron]set result speaker is " + !useEarpiece);
			new Thread(new Runnable() {
                @Override
                public void run() {
                	try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				    setSpeakerphoneON(!useEarpiece);                
                }
            }).start();
			
		}
	}

	/**
	 * With Bluetooth the speaker is always turned off; SCO is stopped for an earpiece, started
	 * when no earpiece is wanted and the mode is already MODE_IN_COMMUNICATION, and otherwise left
	 * as is. Without Bluetooth the speaker is the opposite of isEarpiece and SCO is stopped.
	 */
	public void setAudioRoute(boolean isEarpiece, boolean isBluetooth) {

		VoipLog.d("setAudioRoute isBluetooth=" + isBluetooth + ",isEarpiece=" + isEarpiece
				+ ",isheadset=" + isHeadsetConnected());
		if (isBluetooth) {
			setSpeakerphoneON(false);
			if (isEarpiece) {
				setScoRecordRoute(false);
			} else if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
				VoipLog.d("setBluetoothScoOn true begin!");
				setScoRecordRoute(true);
			}
		} else {
			setSpeakerphoneON(!isEarpiece);
			setScoRecordRoute(false);
		}
	}

	/**
	 * Any active SCO link is stopped first; the SCO flag is then set back to the saved value only
	 * where it differs.
	 */
	public void restoreAudioRoute() {
		setSpeakerphoneON(originIsSpeakerphoneON);
		if(isBluetoothScoON()) {
			this.audioManager.stopBluetoothSco();			
			bluetoothScoOn = false;
		}
		if (originIsBluetooth != isBluetoothScoON()) {
			audioManager.setBluetoothScoOn(originIsBluetooth);
		}
	}

	/**
	 * bluetoothScoOn keeps repeated calls from starting or stopping SCO twice. Turning SCO off
	 * clears the flag at once and stops SCO about 200 ms later, unless it was turned on again
	 * meanwhile.
	 */
	public void setScoRecordRoute(boolean on) {
		VoipLog.d("setScoRecordRoute on =" + on + ",isBluetoothScoOn = "
				+ audioManager.isBluetoothScoOn() + ",ScoOn = " + bluetoothScoOn);
		if (on) {
			if (!bluetoothScoOn) {
				audioManager.setBluetoothScoOn(true);
				audioManager.startBluetoothSco();
				bluetoothScoOn = true;
			}
		} else {
			if (bluetoothScoOn) {
				 bluetoothScoOn = false;
				 new Thread(new Runnable() {
	                    @Override
	                    public void run() {
	                    	try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (!bluetoothScoOn) {
								audioManager.stopBluetoothSco();
								audioManager.setBluetoothScoOn(false);
							}
	                    }
	                }).start();				
													
			}
		}
	}
}
