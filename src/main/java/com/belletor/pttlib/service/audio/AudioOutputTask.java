/*
 * Decodes voice packets per user and plays them as one mixed stream. queueVoice and write feed a
 * per-user AudioDecoder. When that decoder has a frame ready, DecoderReadyListener lists it in
 * pendingDecoders and wakes run(). Each pass of run() takes one frame from every listed decoder,
 * sums them, clamps the sum to 16-bit PCM and writes it to an AudioTrack, whose blocking write
 * paces the loop. Per-user idle counts decide when a user leaves the mix, and the start and end of
 * each user's play go to the TalkStateListener and the service. Only stop() ends run(), which then
 * releases the track and every decoder.
 */
package com.belletor.pttlib.service.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belletor.pttlib.service.BitStreamReader;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays incoming voice: each user has an AudioDecoder, the decoders with frames waiting are in
 * pendingDecoders, and this thread mixes one 20 ms frame of each into an AudioTrack. A user whose
 * frames stop (after UserTalking false, or after a second of silence) leaves the mix.
 */
public class AudioOutputTask implements Runnable {
    /**
     * At 8 kHz mono, 160 samples make the 20 ms frame, and FRAME_MS sleeps for that long when
     * nothing is written.
     */
    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_SAMPLES = 160;
    private static final int FRAME_MS = 20;
    /**
     * Idle limits are counted in empty passes. After 15 passes (about 300 ms) a user no longer
     * flagged as talking is ended, and after 50 (about one second) any user is ended.
     */
    private static final int END_IDLE_FRAMES = 15;
    private static final int MAX_IDLE_FRAMES = 50;
    /**
     * The peak level is reported once every 5 written frames, about every 100 ms.
     */
    private static final int LEVEL_FRAMES = 5;

    final InterpttService service;
    TalkStateListener talkListener;
    /**
     * Guarded by its own monitor, which is also the wait/notify object between the decoder
     * callback and run().
     */
    final Map<User, AudioDecoder> pendingDecoders = new HashMap<>();
    /**
     * True while the last pass mixed at least one frame; false when a pass found no frame or run()
     * has ended.
     */
    public volatile boolean running = false;
    volatile boolean stopped = false;

    /**
     * When true, onUserTalking is never sent, but onLevel still is.
     */
    private final boolean playbackOnly;
    /**
     * Keeps one decoder per user for the life of the task; run() releases them all when it ends.
     */
    private final Map<User, AudioDecoder> decoders = new ConcurrentHashMap<>();
    /**
     * Filled by setUserTalking from any thread and read only to choose the shorter idle limit.
     */
    private final Set<User> talkingUsers = ConcurrentHashMap.newKeySet();
    /**
     * idleFrames and playingUsers are touched only from run() and the methods it calls, so they
     * need no lock.
     */
    private final Map<User, Integer> idleFrames = new HashMap<>();
    private final Set<User> playingUsers = new HashSet<>();
    private final AudioDecoder.FrameCallback frameListener = new DecoderReadyListener(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AudioOutputTask(InterpttService service, TalkStateListener talkListener, boolean playbackOnly) {
        this.service = service;
        this.talkListener = talkListener;
        this.playbackOnly = playbackOnly;
    }

    public void queueVoice(User user, BitStreamReader reader) {
        // Packets that arrive after stop() are dropped without being decoded.
        if (!stopped) {
            decode(user, reader);
        }
    }

    public void write(User user, BitStreamReader reader) {
        // The reader is rewound first, so decoding starts at the beginning of its data even if it
        // was read before.
        reader.rewind();
        queueVoice(user, reader);
    }

    public void setUserTalking(User user, boolean talking) {
        if (talking) {
            talkingUsers.add(user);
        } else {
            talkingUsers.remove(user);
        }
    }

    public void stop() {
        // The flag is set before notifyAll, so a run() blocked in wait() sees it as soon as it
        // wakes and leaves the loop.
        stopped = true;
        synchronized (pendingDecoders) {
            pendingDecoders.notifyAll();
        }
    }

    private void decode(User user, BitStreamReader reader) {
        // The decoder is created on a user's first packet. A packet that throws is logged and
        // dropped, so neither the caller nor later packets are affected.
        AudioDecoder decoder = decoders.get(user);
        if (decoder == null) {
            decoder = new AudioDecoder(user, service, true);
            decoders.put(user, decoder);
        }
        try {
            decoder.decode(reader, frameListener);
        } catch (RuntimeException e) {
            Log.w("pttlib", "Dropped a malformed voice packet", e);
        }
    }

    @Override
    public void run() {
        AudioTrack track = openTrack();
        float[] mix = new float[FRAME_SAMPLES];
        byte[] out = new byte[FRAME_SAMPLES * 2];
        int levelFrames = 0;
        short levelPeak = 0;
        try {
            while (!stopped) {
                List<AudioDecoder> active;
                // The pending decoders are copied, so the lock is held only while waiting, not
                // while frames are decoded and mixed.
                synchronized (pendingDecoders) {
                    while (pendingDecoders.isEmpty() && !stopped) {
                        pendingDecoders.wait();
                    }
                    active = new ArrayList<>(pendingDecoders.values());
                }
                // stop() may wake the wait while decoders are still listed; leaving here skips one
                // last frame.
                if (stopped) {
                    break;
                }
                Arrays.fill(mix, 0f);
                boolean mixed = false;
                for (AudioDecoder decoder : active) {
                    User user = decoder.getUser();
                    // A decoder with a frame adds it to the sum and resets that user's idle count.
                    // The first frame after silence reports that play started.
                    if (decoder.nextFrame()) {
                        float[] samples = decoder.currentFrame.samples;
                        for (int i = 0; i < FRAME_SAMPLES && i < samples.length; i++) {
                            mix[i] += samples[i];
                        }
                        mixed = true;
                        idleFrames.put(user, 0);
                        if (playingUsers.add(user)) {
                            onPlayStarted(user);
                        }
                    } else {
                        // Example: a user flagged as not talking reaches count 15 after 15 empty
                        // passes and is removed, while a user still flagged as talking stays until
                        // 50. The removal comes before onPlayStopped, so its empty check already
                        // sees this user gone.
                        Integer idle = idleFrames.get(user);
                        int count = idle == null ? 1 : idle + 1;
                        idleFrames.put(user, count);
                        if (count >= MAX_IDLE_FRAMES || count >= END_IDLE_FRAMES && !talkingUsers.contains(user)) {
                            synchronized (pendingDecoders) {
                                pendingDecoders.remove(user);
                            }
                            idleFrames.remove(user);
                            if (playingUsers.remove(user)) {
                                onPlayStopped(user);
                            }
                        }
                    }
                }
                // With nothing mixed, no audio is written, and the sleep keeps the loop from
                // spinning while decoders wait for data.
                if (!mixed) {
                    running = false;
                    Thread.sleep(FRAME_MS);
                    continue;
                }
                running = true;
                short peak = 0;
                // Each sum is clamped to [-1, 1] and scaled to a signed 16-bit sample stored low
                // byte first; e.g. 0.5 becomes 16383, written as bytes 0xFF then 0x3F. The clamp
                // bottoms out at -32767, so Math.abs never overflows the short.
                for (int i = 0; i < FRAME_SAMPLES; i++) {
                    float value = Math.max(-1f, Math.min(1f, mix[i]));
                    short sample = (short) (value * 32767f);
                    out[2 * i] = (byte) sample;
                    out[2 * i + 1] = (byte) (sample >> 8);
                    short magnitude = (short) Math.abs(sample);
                    if (magnitude > peak) {
                        peak = magnitude;
                    }
                }
                // With voice off or no track, the frame is discarded, and the sleep stands in for
                // the time a blocking write would have taken.
                if (service.getVoiceOn() && track != null) {
                    track.write(out, 0, out.length);
                } else {
                    Thread.sleep(FRAME_MS);
                }
                // levelPeak keeps the loudest sample over LEVEL_FRAMES frames and then restarts at
                // zero.
                levelPeak = (short) Math.max(levelPeak, peak);
                if (++levelFrames >= LEVEL_FRAMES) {
                    TalkStateListener listener = listener();
                    if (listener != null) {
                        listener.onLevel(levelPeak);
                    }
                    levelFrames = 0;
                    levelPeak = 0;
                }
            }
        } catch (InterruptedException e) {
            Log.i("pttlib", "Audio output interrupted");
        } finally {
            // Users still playing get a stop report, so listeners are not left showing them as
            // talking.
            running = false;
            for (User user : new ArrayList<>(playingUsers)) {
                onPlayStopped(user);
            }
            playingUsers.clear();
            if (track != null) {
                try {
                    // stop() throws IllegalStateException on a track that was never initialized;
                    // that is logged, and release() still runs.
                    track.stop();
                } catch (IllegalStateException e) {
                    Log.w("pttlib", "Audio track was not playing", e);
                }
                track.release();
            }
            for (AudioDecoder decoder : decoders.values()) {
                decoder.releaseDecoder();
            }
            decoders.clear();
        }
    }

    /**
     * Uses the voice-call stream while Bluetooth SCO is connected and the music stream otherwise.
     * The buffer is at least six frames (6 × 320 = 1920 bytes), and that floor also wins when
     * getMinBufferSize returns a negative error code. If construction or play() fails, null is
     * returned, and run() then only paces without output.
     */
    private AudioTrack openTrack() {
        int stream = service.getScoState() == AudioManager.SCO_AUDIO_STATE_CONNECTED
                ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        int size = Math.max(minSize, FRAME_SAMPLES * 2 * 6);
        try {
            AudioTrack track = new AudioTrack(stream, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            track.play();
            return track;
        } catch (IllegalArgumentException | IllegalStateException e) {
            Log.e("pttlib", "Could not open the audio output", e);
            return null;
        }
    }

    private TalkStateListener listener() {
        // If no listener was given, it is fetched from the service's audio dispatcher the first
        // time it is needed and kept from then on.
        if (talkListener == null && service != null) {
            talkListener = service.getAudioDispatcher();
        }
        return talkListener;
    }

    private void onPlayStarted(User user) {
        TalkStateListener listener = playbackOnly ? null : listener();
        if (listener != null) {
            listener.onUserTalking(user, true);
        }
    }

    /**
     * Besides the talking report, this starts a thread running DelayedVolumeSetter with 0 and
     * posts OrderAllowedTask for this user to the main thread. When no decoders remain pending, it
     * also posts BleAudioRefresher, checked under the same lock that run() uses to add and remove
     * entries.
     */
    private void onPlayStopped(User user) {
        TalkStateListener listener = playbackOnly ? null : listener();
        if (listener != null) {
            listener.onUserTalking(user, false);
        }
        new Thread(new DelayedVolumeSetter(this, (short) 0)).start();
        mainHandler.post(new OrderAllowedTask(this, user));
        synchronized (pendingDecoders) {
            if (pendingDecoders.isEmpty()) {
                mainHandler.post(new BleAudioRefresher(this));
            }
        }
    }
}
