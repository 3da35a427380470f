/*
 * Reports a captured file, a saved file, or an error with code, message and cause.
 */
package com.solvodex.open.flowcamera.callback;

import java.io.File;

public interface ResultCallback {

    void onCaptured(File mFile);

    void onSaved(File mFile);

    void onError(int code, String msg, Throwable throwable);

}
