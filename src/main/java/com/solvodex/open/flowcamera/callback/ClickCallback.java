/*
 * Single no-argument callback method, usable as a lambda target.
 */
package com.solvodex.open.flowcamera.callback;

public interface ClickCallback {
    void onClick();
}
