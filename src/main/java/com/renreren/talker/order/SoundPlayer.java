package com.renreren.talker.order;

import android.media.MediaPlayer;

import com.renreren.talker.base.TalkerApplication;
import com.renreren.talker.util.LogUtils;

/**
 * Plays one raw sound effect at a time on the app context; a new effect stops the previous one.
 */
public class SoundPlayer {
    private static SoundPlayer instance;
    private MediaPlayer player;

    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public void playEffect(int rawRes) {
        play(rawRes, false);
    }

    public void playEffectLoop(int rawRes) {
        play(rawRes, true);
    }

    public synchronized void stopPlayback() {
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
    }

    private synchronized void play(int rawRes, boolean loop) {
        stopPlayback();
        MediaPlayer mediaPlayer = MediaPlayer.create(TalkerApplication.getInstance(), rawRes);
        if (mediaPlayer == null) {
            LogUtils.log("cannot play sound " + rawRes);
            return;
        }
        mediaPlayer.setLooping(loop);
        if (!loop) {
            mediaPlayer.setOnCompletionListener(mp -> {
                synchronized (SoundPlayer.this) {
                    if (player == mp) {
                        player = null;
                    }
                }
                mp.release();
            });
        }
        player = mediaPlayer;
        mediaPlayer.start();
    }
}
