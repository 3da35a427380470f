/*
 * Wraps a single iFlytek speech synthesizer shared across the app. getInstance builds it on the
 * first call with a fixed voice, pitch and volume. speak starts synthesizing text and reports only
 * completion to a MediaPlayer-style listener.
 */
package com.renreren.talker.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

public class TtsHelper {
    /**
     * volatile, together with assigning instance only after initSynthesizer, lets threads that
     * skip the lock see a fully set-up helper.
     */
    private static volatile TtsHelper instance ;
    private SpeechSynthesizer synthesizer;

    private TtsHelper(){

    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore it.
     */
    public static TtsHelper getInstance(Context context){

        if (instance == null){

            synchronized (TtsHelper.class){
                if (instance == null){
                    // Published only once its synthesizer is made.
                    TtsHelper helper = new TtsHelper();
                    helper.initSynthesizer( context);
                    instance = helper;
                }
            }
        }
        return instance;
    }

    private void initSynthesizer(Context context){
        //创建语音合成
        synthesizer = SpeechSynthesizer.createSynthesizer(context,null);

        //设置发音人
        synthesizer.setParameter("voice_name","xiaoyan");
        synthesizer.setParameter("pitch","50");
        synthesizer.setParameter("volume","50");
    }

    public void speak(String text , final MediaPlayer.OnCompletionListener listener){
        synthesizer.startSpeaking(text, new SynthesizerListener() {
            @Override
            public void onSpeakBegin() {

            }

            @Override
            public void onSpeakPaused() {

            }

            @Override
            public void onSpeakResumed() {

            }

            @Override
            public void onSpeakProgress(int i, int i1, int i2) {

            }

            @Override
            public void onBufferProgress(int i, int i1, int i2, String s) {

            }

            @Override
            public void onCompleted(SpeechError speechError) {
                // Runs for both success and failure, since speechError is not inspected. The
                // listener receives a null MediaPlayer, so it must not rely on its argument.
                if (listener != null)
                    listener.onCompletion(null);
            }

            @Override
            public void onEvent(int i, int i1, int i2, Bundle bundle) {

            }
        });
    }

}
