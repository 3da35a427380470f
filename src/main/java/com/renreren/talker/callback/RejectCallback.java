/*
 * Single-method interface that passes a ServerProto.Reject.RejectType value to its implementer.
 */
package com.renreren.talker.callback;

import com.belletor.pttlib.utils.ServerProto;

public interface RejectCallback {
    void onRejected(ServerProto.Reject.RejectType type);
}
