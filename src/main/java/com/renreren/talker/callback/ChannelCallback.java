/*
 * Single-method interface through which a Channel object is handed to an implementer.
 */
package com.renreren.talker.callback;

import com.belletor.pttlib.service.model.Channel;

public interface ChannelCallback {
    void onChannel(Channel ch);
}
