/*
 * Plays a sound from a file path or an app resource and reports the end of playback through
 * onSoundPlayListener. Each overload calls the listener once per call: with null when the sound
 * finishes, or with a message on a missing source, an error or an exception. The path overload
 * uses a new local player each time. The resource overload keeps its player in iMediaPlayer so
 * that the exception path can release it.
 */
package com.solmera.picpal.solmeraUtils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.solmera.picpal.solmeraCommon.Logger;

public class solmeraMediaUtils {

    public static solmeraMediaUtils iMediaUtils;
    public static final  String TAG = "solmeraMediaUtils";
    private MediaPlayer iMediaPlayer;

    public static solmeraMediaUtils getInstance() {
        if (iMediaUtils == null) {
            iMediaUtils = new solmeraMediaUtils();
        }

        return iMediaUtils;
    }

    public void playAudio(String aMediaPath, onSoundPlayListener aListener) {
        Logger.d(TAG, "playAudio()++");
        if (aMediaPath == null) {
            Logger.e(TAG, "aMediaPath is null. Return");
            Logger.d(TAG, "playAudio()--");
            if (aListener != null) {
                aListener.onSoundPlayComplete("aMediaPath is null");
            }
            return;
        }

        Logger.d(TAG, "aMediaPath: " + aMediaPath);
        // The player is local to this call, so overlapping calls each play and release their own
        // player.
        final MediaPlayer mp=  new MediaPlayer();
        try {
            Logger.d(TAG, "playAudio: Setting source and playing");
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts from the prepared callback rather than right after
                    // prepare().
                    mp.start();
                }
            });

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    if (aListener != null) {
                        aListener.onSoundPlayComplete(null);
                    }
                }
            });

            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.release();
                    if (aListener != null) {
                        aListener.onSoundPlayComplete("playAudio: onError: " + what);
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener, which would release the player a second time.
                    return true;
                }
            });

            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(aMediaPath);
            mp.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            mp.release();
            if (aListener != null) {
                aListener.onSoundPlayComplete("Exception while playing");
            }
        }
        Logger.d(TAG, "playAudio()--");
    }

    public void playAudio(Context aContext, int aResourceID, onSoundPlayListener aListener) {
        Logger.d(TAG, "playAudio()++");
        // Resource id 0 is never a valid resource, so this returns early with an error message
        // instead of creating a player.
        if (aResourceID == 0) {
            Logger.e(TAG, "playAudio: aResourceID is 0. Return");
            Logger.d(TAG, "playAudio()--");
            if (aListener != null) {
                aListener.onSoundPlayComplete("playAudio: aResourceID is 0");
            }
            return;
        }

        Logger.d(TAG, "playAudio: aResourceID: " + aResourceID);
        try {
            // create returns null when the resource cannot be played. The start call then throws
            // NullPointerException, and the catch reports "Exception while playing".
            iMediaPlayer = MediaPlayer.create(aContext, aResourceID);
            iMediaPlayer.start();

            iMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Logger.d(TAG, "onCompletion called");
                    mp.release();
                    // A later call may already have put its own player in iMediaPlayer, and this
                    // check keeps that newer reference from being cleared.
                    if (iMediaPlayer == mp) {
                        iMediaPlayer = null;
                    }
                    if (aListener!= null) {
                        aListener.onSoundPlayComplete(null);
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            releaseMediaPlayer();
            if (aListener != null) {
                aListener.onSoundPlayComplete("Exception while playing");
            }
        }
        Logger.d(TAG, "playAudio()--");
    }

    private void releaseMediaPlayer() {
        if (iMediaPlayer != null) {
            iMediaPlayer.release();
            iMediaPlayer = null;
        }
    }

    public interface onSoundPlayListener {
        public void onSoundPlayComplete(String aMessage);
    }
}
