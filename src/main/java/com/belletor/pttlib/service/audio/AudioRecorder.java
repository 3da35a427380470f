/*
 * Captures microphone audio on its own thread and turns it into 20 ms frames of 160 samples. Each
 * frame may get echo cancellation, then gain control and noise suppression, then Opus encoding,
 * and every six encoded frames go to the service as one packet. startRecording launches run on a
 * new thread, and stopRecording clears the recording flag and joins that thread; both hold a
 * shared lock so starts and stops do not overlap. The constructor picks the capture rate and
 * creates the native encoder, gain and noise handles, which run uses on every frame and release
 * frees. Along the way the service receives level readings, talking-state changes and the
 * processed PCM.
 */
package com.belletor.pttlib.service.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.jni.OpusAudio;
import com.belletor.pttlib.jni.WebRtcAudio;
import com.belletor.pttlib.service.BitStreamReader;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.AppPreferences;
import com.belletor.pttlib.utils.UartManager;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

public class AudioRecorder implements Runnable, Observer {

    private final InterpttService service;
    private final short[] frameBuffer;
    /**
     * Opus frames waiting to be packed; used only by the recording thread and drained six at a
     * time.
     */
    private final LinkedList<byte[]> encodedFrames = new LinkedList<>();
    private long opusEncoder;
    private long nsHandle;
    private long agcHandle;
    private boolean started;
    private boolean recording;
    private int minBufferSize;
    /**
     * Static fields: each constructor rewrites the rate and frame length, and the gain level
     * carries over between runs and instances.
     */
    private static int sampleRate;
    private static int frameSamples;
    /**
     * Gain level passed into WebRtcAgcFun each frame; it starts at 0 and is replaced by that
     * call's return value.
     */
    private static int agcLevel;
    private int frameCount = 0;
    /**
     * Sum of per-frame peaks divided by five, reported and reset every five frames.
     */
    private short levelSum = 0;
    private Object lock = new Object();
    private int bitrate; // Bits per second
    private AudioRecord audioRecord = null;
    UartManager uartManager = null;
    /**
     * Reused 160-sample buffer that holds the decimated frame when the capture rate is not 8000
     * Hz.
     */
    short[] resampleBuf = new short[160];
    private Thread recordThread;
    EchoCanceller echo;
    private Thread echoThread;
    private long lastEchoTime;
    /**
     * Packet sequence number, reset to 200 at each run start and advanced by 6, one step per frame
     * in the packet.
     */
    private int sequence = 200;

    @SuppressLint({"InlinedApi", "NewApi"})
    public AudioRecorder(InterpttService service, int bitrate, UartManager uartManager) {
        this.service = service;
        this.bitrate = bitrate;
        // Noise suppression and gain control run at 8000 Hz on 160-sample frames, whatever rate
        // the capture uses.
        this.nsHandle = WebRtcAudio.WebRtcNsInit(8000);
        this.agcHandle = WebRtcAudio.WebRtcAgcInit(0L, 255L, 8000L);
        this.uartManager = uartManager;

        if (LibConstants.ENABLE_AEC)
            this.echo = this.service.echoCanceller;

        int[] sampleRates = new int[]{8000, 11025, 16000, 22050, 44100, 48000};
        // Takes the first rate, lowest first, for which the device reports a positive minimum
        // buffer size; if none does, minBufferSize keeps the last negative error code and the
        // check below throws.
        for (int sr : sampleRates) {
            minBufferSize = AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minBufferSize > 0) {
                sampleRate = sr;
                break;
            }
        }

        if (minBufferSize < 0)
            throw new RuntimeException("No recording sample rate found");

        // Example: 8000 Hz gives 160 samples and 44100 Hz gives 882.
        frameSamples = sampleRate * 20 / 1000;//20mS一帧
        frameBuffer = new short[frameSamples];

        // The encoder runs at 8000 Hz mono to match the 160-sample frames that run produces.
        opusEncoder = OpusAudio.opusEncoderCreate(8000, 1, 2048);
        OpusAudio.opusEncoderCtl(opusEncoder, 4006, 0); // VBR off
        OpusAudio.opusEncoderCtl(opusEncoder, 4002, this.bitrate); // bitrate
        OpusAudio.opusEncoderCtl(opusEncoder, 4010, 0); // complexity
    }

    @Override
    public void update(Observable o, Object arg) {

    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Frees the capture object and the native handles from the constructor; the gain and noise
     * handles are freed only when an encoder handle exists.
     */
    public void release() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }

        if (opusEncoder != 0) {
            // Delete encoder
            OpusAudio.opusEncoderDestroy(opusEncoder);
            WebRtcAudio.WebRtcAgcFree(this.agcHandle);
            WebRtcAudio.WebRtcNsFree(this.nsHandle);
        }

    }

    // Start recording
    public void startRecording() {
        // started stays true until run finishes, so a start that arrives while the thread is still
        // winding down is refused.
        synchronized (lock) {
            if (isStarted()) {
                Log.w("pttlib", "Attempted to start recording while an AudioRecord was still running!");
                return;
            }

            started = true;
            recording = true;
            recordThread = new Thread(this);
            recordThread.start();
        }
    }

    // Stop recording
    public void stopRecording() {
        synchronized (lock) {
            if (!isStarted())
                return;

            // Clearing this lets run leave its loop once pending frames are sent; join then waits,
            // and the thread may capture up to five more frames to complete the last packet.
            recording = false;
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Setting stopRequested ends the echo worker's loop, and the join makes sure it has
            // exited before a later start can reinitialize it.
            if (LibConstants.ENABLE_AEC && echo.running) {
                echo.stopRequested = 1;
                try {
                    echoThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void run() {
        int readed;

        android.os.Process
                .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        Arrays.fill(frameBuffer, (short) 0x0);
        sequence = 200;
        // Frames left from a previous session are dropped so the canceller does not pair stale
        // audio.
        if (LibConstants.ENABLE_AEC) {
            echo.clearFarQueue();//清空无效音频
            echo.clearNearQueue();//清空无效音频
            Log.i("echo_aecm", "clearLinklist");
        }
        try {

            // Maps the stored record mode 0 to 7 onto an audio source; any other value leaves
            // audioRecord null, which the state check treats as failure.
            switch (AppPreferences.getInstance(service).getRecordMode()) {
                case 0:
                    audioRecord = new AudioRecord(AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                    break;
                case 1:
                    audioRecord = new AudioRecord(AudioSource.VOICE_COMMUNICATION, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                    break;
                case 2:
                    audioRecord = new AudioRecord(AudioSource.DEFAULT, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                    break;
                case 3:
                    audioRecord = new AudioRecord(AudioSource.VOICE_UPLINK, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                    break;
                case 4:
                    audioRecord = new AudioRecord(AudioSource.VOICE_DOWNLINK, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                    break;
                case 5:
                    audioRecord = new AudioRecord(AudioSource.VOICE_CALL, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                    break;
                case 6:
                    audioRecord = new AudioRecord(AudioSource.CAMCORDER, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                    break;
                case 7:
                    audioRecord = new AudioRecord(AudioSource.VOICE_RECOGNITION, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                    break;
            }

            // Each setup failure is reported through onScoConnectFailed and ends the thread before
            // the capture loop starts.
            if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                if (service != null) {
                    service.onScoConnectFailed();
                }
                return;
            }
            try {
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                if (service != null) {
                    service.onScoConnectFailed();
                    return;
                }
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            if (service != null) {
                service.onScoConnectFailed();
            }
            return;
        }
        // Catches a start that returned without throwing but did not enter the recording state.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            if (service != null) {
                service.onScoConnectFailed();
            }
            return;
        }

        // Keeps going after recording is cleared until pending frames are sent, but stops at once
        // if the service is missing or no longer connected.
        while (recording || !encodedFrames.isEmpty()) {
            if (service == null || service.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED)
                break;
            readed = audioRecord.read(frameBuffer, 0, frameSamples);
            if (readed == AudioRecord.ERROR_INVALID_OPERATION || readed == AudioRecord.ERROR_BAD_VALUE) {
                service.onScoConnectFailed();
                break;
            }
            short[] mic_nr_output;

            // At 8000 Hz the captured frame is used as is; otherwise it is decimated to 160
            // samples by taking the nearest source sample.
            if (frameBuffer.length == 160) {
                mic_nr_output = frameBuffer;
            } else {
                float bili = (float) frameBuffer.length / 160;

                for (int i = 0; i < 160; i++) {

                    // Example at 16000 Hz: frameSamples is 320 and bili is 2.0, so i=10 reads
                    // sample 20; at 44100 Hz bili is 5.5125 and i=159 reads round(876.49)=876. The
                    // clamp keeps rounding from reaching past the end.
                    int index = Math.round(i * bili);
                    if (index >= frameBuffer.length)
                        index = frameBuffer.length - 1;
                    resampleBuf[i] = frameBuffer[index];
                }
                mic_nr_output = resampleBuf;
            }

            //回音消除
            // 准备回声消除，
            if (LibConstants.ENABLE_AEC && service.getIsAduioPlaying() && service.getVoiceOn()) {

                // Cancellation applies only while playback and voice are both on; the worker is
                // started here, after reinitializing the canceller, when it is not running and a
                // stop was requested.
                if (!echo.running && echo.stopRequested != 0) {
                    echo.reinitialize();//重新初始化回音消除器
                    echo.stopRequested = 0;
                    echoThread = new Thread(echo);//启动回音消除线程
                    echoThread.start();
                    Log.i("echo_aecm", System.currentTimeMillis() + " " + "开启Echo线程");
                }

                if (echo.running) {
                    echo.addFarFrame(mic_nr_output);//将采集到的帧送入回声消除缓存。
                    lastEchoTime = System.currentTimeMillis();
                    // Uses a cancelled frame when one is ready; otherwise this frame goes on
                    // without cancellation.
                    short[] nearE = echo.pollOutput();
                    if (nearE != null)
                        mic_nr_output = nearE;
                }
            }

            //增益控制
            short[] out = new short[160];
            int ret;
            // The returned level is stored and passed back on the next frame, so gain adapts
            // across frames and runs.
            ret = WebRtcAudio.WebRtcAgcFun(agcHandle, agcLevel, mic_nr_output, out, 160L);
            agcLevel = ret;
            mic_nr_output = out;

            //噪声抑制
            mic_nr_output = WebRtcAudio.WebRtcNsProcess(nsHandle, mic_nr_output);

            // Only the first 20 samples are scanned for the frame's peak.
            short max = 0;
            for (int i = 0; i < 20; i++) {
                if (mic_nr_output[i] > max)
                    max = mic_nr_output[i];
            }
            // Example: a peak of 2000 in each of five frames adds 400 each time, so 2000 is
            // reported.
            levelSum += max / 5;
            frameCount++;
            if (frameCount >= 5) {
                frameCount = 0;
                if (service != null && service.getAudioDispatcher() != null) {
                    // A total below 1024 is raised to 1024 before reporting, one time in eight.
                    if (levelSum / 1024 == 0 && new Random().nextInt(8) == 0) {
                        levelSum = (short) 1 * 1024;
                    }
                    service.getAudioDispatcher().onLevel(levelSum);
                }
                levelSum = 0;
            }

            final User me = service.getCurrentUser();
            if (me != null) {
                // Talking state is raised once, on the first processed frame, and cleared after
                // the loop ends.
                if (!me.isLocalTalking) {
                    me.isLocalTalking = true;
                    if (service != null && service.getAudioDispatcher() != null) {
                        service.getAudioDispatcher().onUserTalking(me, true);
                    }
                }
            }


            // Encoded size in bytes for one 20 ms frame at the fixed bitrate; for example 12000
            // bit/s gives 30 bytes.
            byte[] encoded = new byte[bitrate * 20 / 1000 / 8];

            OpusAudio.opusEncode(opusEncoder, mic_nr_output, 160, encoded, encoded.length);
            encodedFrames.add(encoded);

            //写PCM BUF.
            service.appendPcm(mic_nr_output, 160);

            // Frames accumulate until six (120 ms) are ready; since one frame is added per pass,
            // the inner loop then sends exactly one packet.
            if (encodedFrames.size() < 6)
                continue;


            byte[] voiceBuffer = new byte[1024];
            BitStreamReader lBitStreamManager = new BitStreamReader(voiceBuffer);

            while (encodedFrames.isEmpty() == false) {
                //封装包头。添加内容
                voiceBuffer[0] = 32;

                lBitStreamManager.resetPosition();
                lBitStreamManager.advance();
                lBitStreamManager.writeInt(sequence);
                sequence += 6;

                // The 180-byte payload holds six frames only while each is at most 30 bytes, that
                // is a bitrate of at most 12000 bit/s.
                byte[] buff = new byte[180];

                long lRsv = 0;
                for (int i = 0; i < 6; i++) {
                    encoded = encodedFrames.poll();
                    System.arraycopy(encoded, 0, buff, (int) lRsv, encoded.length);
                    lRsv += encoded.length;
                }
                // lRsv, written before the payload, is the total encoded length of the six frames.
                lBitStreamManager.writeLong(lRsv);
                //封装内容
                lBitStreamManager.writeBytes(buff);
                service.onAudioPacket(voiceBuffer, lBitStreamManager.getLength());

            }
        }

        final User me = service.getCurrentUser();

        if (me != null) {
            if (me.isLocalTalking) {
                me.isLocalTalking = false;
                if (service != null && service.getAudioDispatcher() != null) {
                    service.getAudioDispatcher().onUserTalking(me, false);
                }
            }
        }

        // Cleanup runs on the recording thread, and started is cleared last so a new start is
        // accepted only afterwards.
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
        }
        audioRecord = null;
        started = false;

    }
}
