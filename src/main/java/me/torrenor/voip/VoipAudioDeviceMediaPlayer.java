/*
 * Plays a local audio file through MediaPlayer, while the record methods only log. setMp3File or
 * setLocalTestFile stores the file URI and loop flag. doStartPlay creates the player once per
 * init, opens the file from the URI path, prepares and starts it synchronously. doStopPlay pauses,
 * stops and releases the player. When isResumePlaying is set, a stop keeps the position and the
 * next start seeks back to it; otherwise a stop clears the stored file, so one must be set again
 * before the next start.
 */
package me.torrenor.voip;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

// 仅用于播放mp3本地音乐文件
public class VoipAudioDeviceMediaPlayer extends VoipAudioDevice {

    private MediaPlayer mediaPlayer = null;
    private Uri uri;
    private boolean repeat;
    /**
     * Position in milliseconds saved by doStopPlay and applied by the next start when resuming.
     */
    private volatile int playedPosition = 0;

    @Override
    public VoipAudioIO.AUDIO_DEVICE_TYPE getDeviceType() {
        return VoipAudioIO.AUDIO_DEVICE_TYPE.MEDIA_PLAYER;
    }

    @Override
    public int doStartPlay(VoipAudioDeviceCallback callback) {
        // A new player is created after every release, taking its stream type from the base class.
        if (!isPlayerInit) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(getPlayerStreamType());
            isPlayerInit = true;
        }
        // The stored uri must be set before a start, because its path is opened as a plain file.
        File file = new File(uri.getPath());

        FileInputStream is = null;
        try {
            is = new FileInputStream(file);

            // The descriptor is passed directly, and the stream is closed in the finally block
            // once prepare has returned.
            mediaPlayer.setDataSource(is.getFD());
            mediaPlayer.setLooping(repeat);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // A looping player never reports completion, so onPlayFinished is reached only
                    // for a one-shot play.
                    if (!mp.isLooping()) {
                        if (callback != null) {
                            VoipLog.d("[VoipAudioDeviceMediaPlayer][startPlay] setOnCompletionListener onCompletion");
                            callback.onPlayFinished();
                        }
                    }
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    VoipLog.e("[VoipAudioDeviceMediaPlayer][MediaPlayer.OnErrorListener] " + what + ", " + extra);
                    // Returning false makes MediaPlayer call the completion listener after an
                    // error, so a non-looping play also reports onPlayFinished when it fails.
                    return false;
                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    VoipLog.d("[VoipAudioDeviceMediaPlayer][startPlay] onPrepared");
                }
            });

            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    VoipLog.d("[VoipAudioDeviceMediaPlayer][startPlay] onVideoSizeChanged");
                }
            });

            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    VoipLog.d("[VoipAudioDeviceMediaPlayer][startPlay] onSeekComplete");
                }
            });

            // prepare blocks until the file is ready; the saved position is applied by a seek only
            // after start, and only when resuming.
            mediaPlayer.prepare();
            mediaPlayer.start();
            isPlaying = true;


            if (isResumePlaying) {
                mediaPlayer.seekTo(playedPosition);
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // A start that failed is printed and reported as -2.
        return isPlaying ? AUDIO_DEVICE_NO_ERROR : -2;
    }

    @Override
    public int doStopPlay(boolean byAudioFocus) {

        if (isPlaying) {
            // Pausing first keeps the position still while it is read below.
            mediaPlayer.pause();
        }
        if (mediaPlayer != null) {
            // The listener is detached so that no completion reaches the callback after this stop.
            mediaPlayer.setOnCompletionListener(null);
        }

        if (isResumePlaying) {
            if (mediaPlayer != null) {
                playedPosition = mediaPlayer.getCurrentPosition();
            }
        } else {
            // Without resume, the file, loop flag and position are forgotten, and setMp3File or
            // setLocalTestFile must be called before the next start.
            uri = null;
            repeat = false;
            playedPosition = 0;
        }

        if (isPlaying) {
            mediaPlayer.stop();

            isPlaying = false;
        }
        // Release runs even when not playing, so a player whose start failed is freed too and the
        // next start creates a new one.
        if (isPlayerInit) {
            mediaPlayer.release();
            isPlayerInit = false;
        }
        mediaPlayer = null;

        return AUDIO_DEVICE_NO_ERROR;
    }

    @Override
    public int doStartRecord() {
        // not support
        VoipLog.w("[VoipAudioDeviceMediaPlayer][doStartRecord] not support");

        return AUDIO_DEVICE_NO_ERROR;
    }

    @Override
    public int doStopRecord() {
        VoipLog.w("[VoipAudioDeviceMediaPlayer][doStopRecord] not support");
        return AUDIO_DEVICE_NO_ERROR;
    }

    public void setMp3File(Uri uri, boolean repeat) {
        this.uri = uri;
        this.repeat = repeat;
    }

    @Override
    public void setLocalTestFile(boolean isTest, String dataFilePath) {
        // isTest is ignored: the given path always becomes the file to play, and playback does not
        // loop.
        uri = Uri.fromFile(new File(dataFilePath));
        repeat = false;
    }
}
