/*
 * Lets protobuf map a wire number to a Reject.RejectType through valueOf, which returns null for
 * numbers the enum does not define.
 */
package com.belletor.pttlib.utils;

import com.google.protobuf.Internal;

final class RejectTypeMap implements Internal.EnumLiteMap<ServerProto.Reject.RejectType> {
    RejectTypeMap() {
    }

    public ServerProto.Reject.RejectType findValueByNumber(int number) {
        return ServerProto.Reject.RejectType.valueOf(number);
    }
}
