/*
 * Hands a caller the result of a finished talk recording.
 */
package com.renreren.talker.callback;

/**
 * Receives a finished recording: the MP3 file's path and the talk's length in seconds.
 */
public interface RecordCallback {
    void onRecorded(String path, long duration);
}
