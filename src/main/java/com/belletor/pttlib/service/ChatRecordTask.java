/*
 * Turns the first finished audio slot into a saved chat message. process clones slot 0 from
 * playbackSlots (withPcm) or bufferSlots and resets the slot. It returns early if the clone is
 * empty; otherwise it fills the message with user, nick, channel, wall-clock time and voice bytes,
 * saves it, and shifts the recent-talker history. notifyObserver then reports the message, plus
 * the service's PCM buffer when withPcm is set.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.model.AudioBuffer;

/**
 * 录音完成任务
 */
class ChatRecordTask extends InterpttService.UiObserverDispatcher.UiObserverBase {
    private final InterpttService.UiObserverDispatcher owner;
    private final boolean withPcm;
    private final ChatMessageBean message;

    ChatRecordTask(InterpttService.UiObserverDispatcher dispatcher, boolean withPcm, ChatMessageBean chatMessageBean) {
        dispatcher.super();
        owner = dispatcher;
        this.withPcm = withPcm;
        message = chatMessageBean;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver observer) throws RemoteException {
        observer.onRecordFinished(message);
        if (withPcm) {
            observer.onPcmRecordFinished(owner.service.pcmBuffer, owner.service.pcmLength);
        }
    }

    @Override
    protected void process() {
        AudioBuffer audioBuffer = null;
        if (withPcm) {
            // Cloning before reset keeps the captured audio after the slot is cleared for the next
            // recording.
            audioBuffer = owner.service.playbackSlots[0].clone();
            owner.service.playbackSlots[0].reset();
        } else {
            audioBuffer = owner.service.bufferSlots[0].clone();
            owner.service.bufferSlots[0].reset();
        }
        if (audioBuffer.isEmpty()) {
            return;
        }
        message.setUid(audioBuffer.userId);
        message.setNick(audioBuffer.nick);
        message.setCid(audioBuffer.channelId);
        long realtime = System.currentTimeMillis();
        message.setTime(realtime);
        // Only the first length bytes of the buffer's data are copied, so the saved voice is
        // exactly as long as the recording.
        byte[] recData = new byte[audioBuffer.length];
        System.arraycopy(audioBuffer.data, 0, recData, 0, audioBuffer.length);
        message.setVoice(recData);
        owner.service.saveChatMessage("CHAT_MESSAGE_BEAN", message);

        // Buffers whose audioSource is 6 are also passed to saveVoiceRecord with the same bytes.
        if (audioBuffer.audioSource == 6) {
            owner.service.saveVoiceRecord(audioBuffer.userId, audioBuffer.channelId, recData);
        }

        //update talkers
        owner.service.historyTalker2 = owner.service.historyTalker1;
        owner.service.historyTalker1 = owner.service.historyTalker0;
        owner.service.historyTalker0 = audioBuffer.nick;
    }
}
