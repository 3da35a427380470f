/*
 * Turns audio bytes arriving over BLE into server audio packets. pushData reads a command byte,
 * queues the remaining bytes and cuts the queue into 40-byte frames. processFrame decodes each
 * frame with Opus to 160 samples, runs WebRTC gain control and noise suppression, feeds a level to
 * the audio dispatcher every fifth frame, and re-encodes into a 30-byte slot. Slots are joined six
 * to a packet for service.onAudioPacket, with a sequence set to 200 on each start command. The
 * queues, codec handles and service are static, so every instance shares them and the handles from
 * the last constructor call are the ones used.
 */
package com.belletor.pttlib.ble;

import android.util.Log;

import com.belletor.pttlib.jni.OpusAudio;
import com.belletor.pttlib.jni.WebRtcAudio;
import com.belletor.pttlib.service.BitStreamReader;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.model.User;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

public class BleAudioPipeline {
    /**
     * Encoded 30-byte slots waiting to be grouped six to a packet; pushData and flush drain it,
     * and clear leaves it untouched.
     */
    private static LinkedList<byte[]> slotQueue =new LinkedList<>();
    /**
     * Raw bytes from pushData calls, minus their command byte; bytes that do not yet fill a
     * 40-byte frame stay here for the next call.
     */
    private static Queue<Byte> byteQueue=new LinkedList<>();
    private static long decoderHandle;
    private static long encoderHandle;

    /**
     * Packet sequence number: set to 200 on a start command and advanced by 6 per packet, so full
     * packets carry 200, 206, 212 and so on.
     */
    private int sequence;
    private static InterpttService service;
    private static User currentUser =null;
    private static int frameSize =40;
    private static long agcHandle ;
    private static long nsHandle ;
    /**
     * Gain returned by each WebRtcAgcFun call and passed into the next one, so gain control
     * carries across frames.
     */
    private static int agcGain;
    /**
     * sampleCount counts frames toward the next level report, and peakLevel accumulates a fifth of
     * each frame's peak.
     */
    private int sampleCount =0;
    private short peakLevel =0;

    public BleAudioPipeline()
    {
        // All stages run at 8000 Hz mono; at that rate the 160 samples used throughout
        // processFrame are 20 ms of audio.
        agcHandle = WebRtcAudio.WebRtcAgcInit(0, 255, 8000);
        nsHandle = WebRtcAudio.WebRtcNsInit(8000);
        decoderHandle = OpusAudio.opusDecoderCreate(8000,1);
        encoderHandle =  OpusAudio.opusEncoderCreate(8000,1, 2048); // OPUS_APPLICATION_VOIP
        OpusAudio.opusEncoderCtl(encoderHandle, 4006,0); // OPUS_SET_VBR_REQUEST
        OpusAudio.opusEncoderCtl(encoderHandle, 4002,12000); // OPUS_SET_BITRATE_REQUEST
        OpusAudio.opusEncoderCtl(encoderHandle, 4010,0); // OPUS_SET_COMPLEXITY_REQUEST
    }

    private void processFrame(byte[] data, byte[] outData){
        short[] decoded =new short[160];
        if(data==null) {
            data =new byte[]{(byte)0};
        }

        OpusAudio.opusDecode(decoderHandle, data, frameSize, decoded, 160, 0);
        short[] processed =new short[160];
        agcGain = WebRtcAudio.WebRtcAgcFun(agcHandle, agcGain,decoded, processed, 160);

        short[] nsData = WebRtcAudio.WebRtcNsProcess(nsHandle, processed);

        short maxValue =0;
        // Only the first 20 of the 160 samples are scanned, and negative samples never raise the
        // peak because maxValue starts at 0.
        for(int i=0; i < 20; i++){
            if(nsData[i] >maxValue){
                maxValue =nsData[i];
            }
        }

        // A fifth of each peak over five frames adds up to their average: peaks 1000, 2000, 500, 0
        // and 1500 give 200+400+100+0+300 = 1000.
        peakLevel +=(short)(maxValue/5);
        sampleCount++;
        if(sampleCount >= 5){
            sampleCount =0;
            if(service !=null && service.getAudioDispatcher() !=null) {
                // A level below 1024 becomes 1024 when nextInt(8) returns 0, about one report in
                // eight, so quiet input still yields 1024 now and then.
                if(peakLevel/1024 ==0){
                    Random rand = new Random();
                    int n = rand.nextInt(8);
                    if(n==0){
                        peakLevel =1024;
                    }
                }
                service.getAudioDispatcher().onLevel(peakLevel);
            }
            // Reset happens whether or not a dispatcher was there to receive the report.
            peakLevel =0;
        }
        OpusAudio.opusEncode(encoderHandle, nsData,160, outData, 30);
    }

    public void clear()
    {
        // Only raw bytes are dropped; slots already encoded stay queued and go out with the next
        // packet.
        byteQueue.clear();
    }

    public boolean pushData(byte[] data, InterpttService s) throws InterruptedException {
        // Slots per packet, so each packet holds 6 × 30 = 180 bytes of encoded audio.
        int bufferCount =6;
        service =s;
        boolean flushData =false;
        // data[0] is the command; any value other than 1, 2 or 3 returns false before anything is
        // queued.
        switch(data[0]){
            case 1://start talking: mark the user as talking and restart the stream
                User user =service.getCurrentUser();
                if(user !=null) {
                    if(!user.isLocalTalking){
                        user.isLocalTalking =true;
                        if(service !=null && service.getAudioDispatcher()!=null)
                            service.getAudioDispatcher().onUserTalking(user, true);
                    }
                }
                // A start command drops partial bytes left from the previous stream before this
                // call's bytes are queued.
                clear();
                sequence = 200;
                break;
            case 2://talking: send a packet every 6 frames
                break;
            case 3://stop talking, flush all stream in buffer
                flushData =true;
                break;
            default:
                return false;
        }
        byte[] outData =null;
        // The command byte is skipped. If a stop command leaves fewer than 40 bytes queued, the
        // frame loop below does not run and no flush packet is sent from this call.
        for(int i=1; i < data.length; i++)
        {
            byteQueue.offer(data[i]);
        }

        // Example: a command 2 buffer of 81 bytes queues 80 bytes, giving two frames and two
        // slots; the sixth slot, counted across calls, triggers a packet.
        while (byteQueue.size()>= frameSize) { // 40
            outData = new byte[frameSize]; // 40
            byte slot[] =new byte[30]; // 30
            Byte currentByte;
            for (int j = 0; j < frameSize; j++) { //40
                do {
                    currentByte = byteQueue.poll();
                } while (currentByte.equals(152) && j==0);
                if (currentByte !=null)
                    outData[j] = currentByte;
                else
                    Log.d("audio_ble", "data error");
            }

            // If processing throws, the exception is dropped and the slot is still queued with
            // whatever was written into it, all zeros if nothing was.
            try{
                processFrame(outData,slot);
            }catch (Exception e){

            }
            slotQueue.add(slot);

            // Only whole groups of six are sent here, even when flushing; leftovers wait for the
            // flush loop below.
            if (slotQueue.size() >= 6 || flushData) {
                while(slotQueue.size() >= 6){
                    byte[] payLoad = new byte[1024];
                    BitStreamReader br = new BitStreamReader(payLoad);
                    long size=0;

                    payLoad[0] = (byte)0x20;// packet header byte
                    br.rewind();
                    br.skipByte();
                    // The current sequence is written before it is advanced, unlike the flush
                    // paths, which advance first.
                    br.writeLong(sequence);
                    sequence+=bufferCount;

                    // get 6 items, combined to 1 packet
                    byte[] audioData =new byte[30*bufferCount];
                    for (int n = 0; n < bufferCount; n++) {
                        byte[] item = slotQueue.poll();
                        System.arraycopy(item,0,audioData, (int) size,item.length);

                        size+=item.length;
                    }

                    br.writeLong(size);
                    br.append(audioData);
                    service.onAudioPacket(payLoad, br.size());
                }
            }

            // Runs once per stop command, after full packets have gone and once its last whole frame
            // is queued. The sequence is advanced before writing, so after packets 200 and 206 the
            // flush packet carries 218.
            while(slotQueue.size() >= 0 && flushData && byteQueue.size() < frameSize)
            {
                byte[] payLoad = new byte[1024];
                BitStreamReader br = new BitStreamReader(payLoad);
                long size=0;

                payLoad[0] = (byte)0x20;// packet header byte
                br.rewind();
                br.skipByte();
                sequence+=bufferCount;
                br.writeLong(sequence);

                byte[] audioData =new byte[30 * bufferCount];
                // Takes all remaining slots, zero to five after the loop above, so size may be 0
                // and audioData keeps zeros past size.
                while(slotQueue.size() > 0){
                    byte[] item = slotQueue.poll();
                    System.arraycopy(item,0,audioData, (int) size, item.length);
                    size+=item.length;
                }
                br.writeLong(size);
                br.append(audioData);
                service.onAudioPacket(payLoad, br.size());
                flushData = false; // flush only once
            }
        }

        return true;
    }

    /**
     * Sends all queued slots at once: the inner loop empties slotQueue, so the outer body runs at
     * most once and does nothing on an empty queue.
     */
    public void flush() throws InterruptedException {

        byte[] payLoad = new byte[1024];
        BitStreamReader br = new BitStreamReader(payLoad);

        while(!slotQueue.isEmpty()){
            payLoad[0] = (byte)0x20;// packet header byte
            br.rewind();
            br.skipByte();
            sequence+=6;
            br.writeLong(sequence);

            byte[] audioData =new byte[180];
            long size=0;

            while(slotQueue.size() > 0){
                byte[] item = slotQueue.poll();
                System.arraycopy(item,0,audioData, (int) size,item.length);
                size+=item.length;
            }
            br.writeLong(size);
            br.append(audioData);
            service.onAudioPacket(payLoad, br.size());
        }

    }
}
