/*
 * Pair of no-argument calls marking a start and a stop.
 */
package com.solvodex.open.flowcamera.callback;

public interface ActionCallback {

    void onStart();

    void onStop();
}
