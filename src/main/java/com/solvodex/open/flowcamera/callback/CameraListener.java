/*
 * Declares no methods, so implementing it adds a type but no calls.
 */
package com.solvodex.open.flowcamera.callback;

public interface CameraListener {

}
