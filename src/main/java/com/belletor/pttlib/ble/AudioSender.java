/*
 * Streams audio and control records over one BLE GATT characteristic on a single worker thread.
 * startSend and startControl arm two state machines and start the thread when none is running. run
 * then loops until both txState and ctrlState are back to 0. Each round first sends a pending
 * control record from the AudioFrameQueues. Only when none is pending does it move play frames
 * into opusQueue and cut them into header-prefixed chunks of chunkSize bytes. markStopping, stop
 * and setSendEnabled steer the loop by changing the shared fields it polls, and counters give up
 * after fixed numbers of failed or idle rounds.
 */
package com.belletor.pttlib.ble;

import android.annotation.SuppressLint;
import android.util.Log;

import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.utils.AudioFrameQueues;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

public class AudioSender implements Runnable, Observer {
    private Thread thread;
    /**
     * Audio state: 0 idle, 1 waiting for the first full chunk, 3 streaming, 2 draining after
     * markStopping, 5 last packet written but not yet confirmed. 4 is held only between taking the
     * first chunk and setting its header.
     */
    private int txState = 0;
    /**
     * Consecutive failed audio writes; past 400 the stream is dropped.
     */
    private int failCount = 0;
    private int payloadSize;
    /**
     * Consecutive failed control writes; past 200 the pending record is abandoned.
     */
    private int retryCount = 0;
    /**
     * Bytes taken from play frames but not yet sent, so a frame can be split across two packets.
     */
    private Queue<Byte> opusQueue = new LinkedList<Byte>();
    private final int stateIdle = 0;
    private final int stateStart = 1;
    private final int stateAck = 2;
    private final int stateSend = 3;
    private final int stateWait = 4;
    private final int stateStop = 5;
    private final int stateDone = 6;
    /**
     * Nonzero while control records are being sent; run clears it when the record queue is empty
     * and no retry is pending.
     */
    private int ctrlState;
    private BleTransport transport = null;
    private GattCharacteristicWrapper txOperation = null;
    private final InterpttService service;
    private boolean sendEnabled = true;
    private int chunkSize;
    private AudioFrameQueues packetSource;
    /**
     * retrySend with audioPacket, and ctrlRetry for control, mark a failed write that must be
     * repeated before anything new is taken.
     */
    private boolean retrySend = false;
    private byte[] audioPacket = null;
    private boolean ctrlRetry = false;
    /**
     * Cleared only as run returns, so start calls made before then reuse the running worker
     * instead of creating another.
     */
    private boolean running = false;
    /**
     * waitCount counts streaming rounds without a full chunk (over 200 forces draining); needCount
     * counts rounds with sending disabled (over 400 ends audio).
     */
    private int waitCount = 0;
    private int silentCount = 0;
    private int needCount = 0;
    private String address = null;

    @SuppressLint({"InlinedApi", "NewApi"})
    public AudioSender(InterpttService interpttService, String address, BleTransport bleTransport, GattCharacteristicWrapper txCharacteristic, AudioFrameQueues frameQueues) {
        this.service = interpttService;
        this.transport = bleTransport;
        this.txOperation = txCharacteristic;
        this.packetSource = frameQueues;
        this.address = address;
        int mtu = this.service.getBleMtu();
        // Sizes come from the BLE MTU (getBleMtu). For example, 23 gives payloadSize 20 and
        // chunkSize 18, so each audio packet is 19 bytes with its header.
        payloadSize = mtu - 3;
        chunkSize = this.payloadSize - 2;
    }

    public void resetTxState() {
        this.txState = 0;
    }

    public void setSendEnabled(boolean sendEnabled) {
        this.sendEnabled = sendEnabled;
    }

    // Byte 0 of the returned packet is left free for the header.
    public byte[] pollOpus(int size) {
        int queueSize = this.opusQueue.size();
        byte[] packet;
        int i;
        // With enough bytes the payload is exactly size bytes, e.g. size 18 gives a 19-byte
        // packet.
        if (queueSize >= size) {
            packet = new byte[(size + 1)];
            for (i = 0; i < size; i++) {
                packet[i + 1] = this.opusQueue.poll().byteValue();
            }
            return packet;
        }
        // Short queue: the packet is sized to what is queued and each missing byte only logs, so
        // the payload is shorter than size.
        packet = new byte[(this.opusQueue.size() + 1)];
        for (i = 0; i < size; i++) {
            if (!this.opusQueue.isEmpty()) {
                packet[i + 1] = this.opusQueue.poll().byteValue();
            } else {
                Log.d("audio_ble", "opusQueue error");
            }
        }
        return packet;
    }

    /**
     * The loop exits at its next check and resets the remaining flags itself.
     */
    public void stop() {
        this.txState = 0;
        this.ctrlState = 0;
    }

    public int getTxState() {
        return this.txState;
    }

    /**
     * A value of 2 becomes 3; a worker thread is created only when running is false.
     */
    public void startControl() {
        if (this.ctrlState == 0) {
            this.ctrlState = 1;
        }
        if (this.ctrlState == 2) {
            this.ctrlState = 3;
        }
        if (!this.running) {
            this.running = true;
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    /**
     * Idle becomes 1 so the first packet waits for a full chunk; a draining stream (2) resumes
     * streaming (3) instead of ending.
     */
    public void startSend() {
        if (this.txState == 0) {
            this.txState = 1;
        }
        if (this.txState == 2) {
            this.txState = 3;
        }
        if (!this.running) {
            this.running = true;
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    /**
     * The loop then sends the remaining full chunks and ends with a header-3 packet holding the
     * remainder.
     */
    public void markStopping() {
        if (this.txState != 0) {
            this.txState = 2;
        }
    }

    @Override
    public final void run() {
        // Read again here so a changed MTU applies to each new worker.
        int mtu = this.service.getBleMtu();
        payloadSize = mtu - 3;
        this.chunkSize = this.payloadSize - 2;
        // A round that sends or retries audio continues straight on, skipping the 10 ms pause at
        // the end.
        while (this.txState != 0 || this.ctrlState != 0) {
            // Leaving this block waits 10 ms before the next round.
            pause:
            {
                // Control records take priority: while one is pending or retrying, audio does
                // nothing that round.
                if (this.ctrlState != 0) {
                    // Once the record queue drains, control ends and the same round goes on to
                    // audio.
                    if (this.packetSource.isRecordEmpty() && !this.ctrlRetry) {
                        this.ctrlState = 0;
                    } else {
                        // On a retry the characteristic still holds the failed record, because no
                        // audio is written while control is pending.
                        if (!this.ctrlRetry) {
                            byte[] queueElement = this.packetSource.pollRecord();
                            if (queueElement == null) {
                                break pause;
                            }
                            this.txOperation.writeBytes(queueElement);
                        }
                        // The transport must also implement BleGattOps, or this cast throws
                        // ClassCastException.
                        if (((BleGattOps) this.transport).writeGattCharacteristic(this.address, this.txOperation)) {
                            this.retryCount = 0;
                            this.ctrlRetry = false;
                        } else {
                            this.retryCount++;
                            try {
                                Thread.sleep(3);
                            } catch (Exception ignored) {
                            }
                            // About 200 tries of at least 3 ms each before the record is dropped.
                            if (this.retryCount > 200) {
                                this.ctrlState = 0;
                                this.retryCount = 0;
                            }
                            this.ctrlRetry = this.ctrlState != 0;
                        }
                        break pause;
                    }
                }
                // Reached only with ctrlState 0, so continue here ends the loop.
                if (this.txState == 0) {
                    continue;
                }
                if (this.sendEnabled) {
                    this.needCount = 0;
                    if (!this.retrySend) {
                        int i;
                        byte[] packet;
                        // Adds at most one play frame per round, and only when less than a chunk
                        // is buffered.
                        if (this.opusQueue.size() < this.chunkSize && !this.packetSource.isPlayEmpty()) {
                            packet = this.packetSource.pollPlay();
                            if (packet != null) {
                                for (i = 0; i < packet.length; i++) {
                                    this.opusQueue.offer(packet[i]);
                                }
                            }
                            this.silentCount = 0;
                        }

                        int queue_size = this.opusQueue.size();
                        if (this.txState == 1 && queue_size < this.chunkSize) {
                            break pause;
                        }
                        if (this.txState == 1 && queue_size >= this.chunkSize) {
                            this.txState = 4;
                            packet = pollOpus(this.chunkSize);
                        } else if (this.txState == 3 && queue_size >= this.chunkSize) {
                            packet = pollOpus(this.chunkSize);
                        } else if (this.txState != 2 || queue_size < this.chunkSize) {
                            // Waits while streaming without a full chunk, or while draining with
                            // play frames still queued. After 200 such rounds, roughly 2 s, the
                            // stream is forced into draining and the service is told BLE audio is
                            // inactive.
                            if (this.txState != 2 || queue_size >= this.chunkSize || !this.packetSource.isPlayEmpty()) {
                                try {
                                    Thread.sleep(10);
                                } catch (Exception ignored) {
                                }
                                this.waitCount++;
                                if (this.waitCount > 200) {
                                    this.txState = 2;
                                    this.waitCount = 0;
                                    Log.d("audio_ble", "wait out");
                                    this.service.setBleAudioActive(false);
                                }
                                continue;
                            } else {
                                // Draining with less than a chunk left and nothing to play: sends
                                // the remainder, which may be empty and leave a header-only
                                // packet.
                                packet = pollOpus(queue_size);
                            }
                        } else {
                            packet = pollOpus(this.chunkSize);
                        }
                        this.waitCount = 0;
                        // Header byte: 1 marks the first packet, 3 the last, 2 all others. The
                        // last is chosen when draining with at most a chunk left and nothing to
                        // play, e.g. 10 or exactly 18 bytes with chunkSize 18.
                        if (this.txState == 4) {
                            this.txState = 3;
                            packet[0] = 1;
                        } else if (this.txState == 2 && queue_size <= this.chunkSize && this.packetSource.isPlayEmpty()) {
                            this.txState = 5;
                            packet[0] = (byte) 3;
                        } else if (this.txState == 3) {
                            packet[0] = 2;
                        } else {
                            packet[0] = 2;
                        }
                        this.txOperation.writeBytes(packet);
                        this.audioPacket = packet;
                    } else {
                        // A control record sent since the failure has replaced the written value.
                        this.txOperation.writeBytes(this.audioPacket);
                    }
                    // Runs for both new packets and retries. On failure, retrySend keeps the
                    // packet for the next round.
                    if (((BleGattOps) this.transport).writeGattCharacteristic(this.address, this.txOperation)) {
                        // The stream ends only after the last packet's write succeeds.
                        if (this.txState == 5) {
                            this.txState = 0;
                        }
                        this.failCount = 0;
                        this.silentCount = 0;
                        this.retrySend = false;
                    } else {
                        this.failCount++;
                        try {
                            Thread.sleep(5);
                        } catch (Exception ignored) {
                        }
                        // About 400 failures of at least 5 ms each drop the stream.
                        if (this.failCount > 400) {
                            Log.d("audio_ble", "sendFailCount");
                            this.txState = 0;
                            this.failCount = 0;
                        }
                        this.retrySend = this.txState != 0;
                    }
                    continue;
                } else {
                    // Sending disabled: after 400 rounds of about 10 ms, audio is ended.
                    this.needCount++;
                    if (this.needCount > 400) {
                        Log.d("audio_ble", "need_count out ");
                        this.needCount = 0;
                        this.txState = 0;
                    }
                }
            }
            try {
                Thread.sleep(10);
            } catch (Exception ignored) {
            }
        }
        // Leaves the next start call beginning from idle with sending enabled.
        this.txState = 0;
        this.sendEnabled = true;
        this.ctrlState = 0;
        this.running = false;
    }

    @Override
    public void update(final Observable arg0, final Object arg1) {
    }

}
