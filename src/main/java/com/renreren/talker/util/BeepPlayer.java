/*
 * Plays a short bundled beep and vibrates as feedback. The constructor calls refreshState, which
 * enables sound only in normal ringer mode and then builds one prepared MediaPlayer. playBeep uses
 * whatever state is current. On a playback error other than a dead media server, the player is
 * released and rebuilt through refreshState, and close releases it. refreshState, playBeep,
 * onError and close are synchronized on the instance.
 */
package com.renreren.talker.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renreren.talker.R;

import java.io.Closeable;
import java.io.IOException;

public class BeepPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Closeable
{

	private static final String TAG = "d";

	private final Activity activity;
	private MediaPlayer player;
	private boolean soundEnabled;
	private boolean vibrateEnabled;

	public BeepPlayer(Activity activity)
	{
		this.activity = activity;
		player = null;
		refreshState();
	}

	private synchronized void refreshState()
	{
		soundEnabled = isNormalRingerMode(PreferenceManager.getDefaultSharedPreferences(activity), activity);
		// Vibration is always on; only the sound depends on the ringer mode.
		vibrateEnabled = true;
		if (soundEnabled && player == null)
		{
			// Ties the activity's hardware volume keys to the music stream the beep plays on.
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			player = createPlayer(activity);
		}
	}

	public synchronized void playBeep()
	{
		if (soundEnabled && player != null)
		{
			player.start();
		}
		if (vibrateEnabled)
		{
			Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 200 ms on every call, even when sound is off or the player failed to
			// build.
			vibrator.vibrate(200L);
		}
	}

	private static boolean isNormalRingerMode(SharedPreferences prefs, Context context)
	{
		AudioManager audioService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Only RINGER_MODE_NORMAL counts, so silent and vibrate modes both turn the sound off.
		return audioService.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
	}

	private MediaPlayer createPlayer(Context context)
	{
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try
		{
			AssetFileDescriptor file = context.getResources().openRawResourceFd(R.raw.beep);
			try
			{
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			} finally
			{
				file.close();
			}
			// A volume of 0.1 on both channels keeps the beep quiet.
			mediaPlayer.setVolume(0.1f, 0.1f);
			mediaPlayer.prepare();
			return mediaPlayer;
		} catch (IOException ioe)
		{
			// On a load failure the player is released and null is returned. playBeep's null check
			// then turns this into silence while vibration still works.
			Log.w(TAG, ioe);
			mediaPlayer.release();
			return null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		// When the beep has finished playing, rewind to queue up another one.
		mp.seekTo(0);
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) 
	{
		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) 
		{
			// media server died, so finish the activity
			activity.finish();
		} 
		else 
		{
			// possibly media player error, so release and recreate
			mp.release();
			player = null;
			refreshState();
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public synchronized void close() 
	{
		if (player != null) 
		{
			player.release();
			player = null;
		}
	}
}
