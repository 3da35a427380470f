/*
 * Turns a protobuf wire number into a PermissionDeniedMessage ServerEnumType constant, using its
 * generated forNumber lookup.
 */
package com.belletor.pttlib.utils;

import com.google.protobuf.Internal;

final class ServerProtoEnumMap
    implements Internal.EnumLiteMap<ServerProto.PermissionDeniedMessage.ServerEnumType>
{

    @Override
    public ServerProto.PermissionDeniedMessage.ServerEnumType findValueByNumber(int i)
    {
        return ServerProto.PermissionDeniedMessage.ServerEnumType.forNumber(i);
    }
}
