/*
 * Single-method interface that reports an InterpttService.ConnState value to its implementer.
 */
package com.renreren.talker.callback;

import com.belletor.pttlib.service.InterpttService;

public interface ConnStateCallback {
    void onConnStateChanged(InterpttService.ConnState state);
}
