package com.belletor.pttlib.utils;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;

/**
 * Fills ServerProto's static descriptors and field accessor tables once the file descriptor for
 * its messages has been built.
 */
final class ServerProtoDescriptorAssigner
    implements Descriptors.FileDescriptor.InternalDescriptorAssigner
{

    /**
     * Index n of getMessageTypes() follows the order in which messages are declared in the file,
     * so each get(n) below must stay in step with that order. Inserting a message shifts every
     * later index.
     */
    @Override
    public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor filedescriptor)
    {
        // Must run first, because each later line reaches the message types through
        // getDescriptor(), which returns this field.
        ServerProto.descriptor = filedescriptor;
        ServerProto.versionDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(0);
        // The names are the camel-case field names in field declaration order, and the table pairs
        // them with the generated accessors. A renamed, added or reordered field needs the
        // matching change in its list.
        ServerProto.versionFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.versionDescriptor, new String[] {
            "Version", "Release", "Os", "OsVersion"
        });
        ServerProto.packetDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(1);
        ServerProto.packetFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.packetDescriptor, new String[] {
            "Packet"
        });
        ServerProto.registerDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(2);
        // Each table is resolved against its own descriptor, so names repeated across messages,
        // such as Username, Password and ClientType, must match each message's own fields.
        ServerProto.registerFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.registerDescriptor, new String[] {
            "Username", "Userid", "Password", "Nickname", "ClientType"
        });
        ServerProto.authenticateDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(3);
        ServerProto.authenticateFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.authenticateDescriptor, new String[] {
            "Username", "Password", "ClientType"
        });
        ServerProto.authResultDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(4);
        ServerProto.authResultFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.authResultDescriptor, new String[] {
            "Username", "Password", "Success"
        });
        ServerProto.pingDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(5);
        // This message has no fields, so its table gets an empty name list.
        ServerProto.pingFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.pingDescriptor, new String[0]);
        ServerProto.rejectDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(6);
        ServerProto.rejectFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.rejectDescriptor, new String[] {
            "Type", "Reason"
        });
        ServerProto.serverSyncDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(7);
        ServerProto.serverSyncFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.serverSyncDescriptor, new String[] {
            "Session"
        });
        ServerProto.channelCreateDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(8);
        ServerProto.channelCreateFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.channelCreateDescriptor, new String[] {
            "ChannelName", "ChannelPwd", "Members", "Searchable", "Temporary", "NeedApply"
        });
        ServerProto.channelRemoveDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(9);
        ServerProto.channelRemoveFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.channelRemoveDescriptor, new String[] {
            "ChannelId"
        });
        ServerProto.channelStateDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(10);
        ServerProto.channelStateFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.channelStateDescriptor, new String[] {
            "ChannelId", "Name", "Searchable", "CreatorId", "CreatorNick", "Password", "Temporary", "Monitors", "Mutes", "MemberCount", 
            "Priors", "NeedApply", "AllowApplyOrderBackground"
        });
        ServerProto.userStateDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(11);
        ServerProto.userStateFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.userStateDescriptor, new String[] {
            "Session", "UserId", "Name", "Texture", "Nick", "Password", "ChannelId", "AudioSource", "StrongOnline"
        });
        ServerProto.userChannelDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(12);
        ServerProto.userChannelFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.userChannelDescriptor, new String[] {
            "Session", "ChannelId"
        });
        ServerProto.permissionDeniedDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(13);
        ServerProto.permissionDeniedFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.permissionDeniedDescriptor, new String[] {
            "Permission", "ChannelId", "Session", "Reason", "Type", "Name"
        });
        ServerProto.talkApplyDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(14);
        ServerProto.talkApplyFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.talkApplyDescriptor, new String[] {
            "ChannelId", "ApplyGiveback", "Success", "Emergent"
        });
        ServerProto.talkingStateDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(15);
        ServerProto.talkingStateFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.talkingStateDescriptor, new String[] {
            "Session", "Talking", "PhoneNumber"
        });
        ServerProto.channelApplyDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(16);
        ServerProto.channelApplyFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.channelApplyDescriptor, new String[] {
            "ChannelId", "ChannelPwd", "ApplierId", "ApplierNick", "Comment"
        });
        ServerProto.channelSessionDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(17);
        ServerProto.channelSessionFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.channelSessionDescriptor, new String[] {
            "ChannelId", "Session"
        });
        ServerProto.udpReadyDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(18);
        ServerProto.udpReadyFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.udpReadyDescriptor, new String[] {
            "UdpReady"
        });
        ServerProto.channelSearchDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(19);
        ServerProto.channelSearchFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.channelSearchDescriptor, new String[] {
            "Keyword", "ChannelId", "ChannelName", "Joined", "NeedPwd", "OnlineUsers", "MemberCount"
        });
        ServerProto.userRemoveDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(20);
        ServerProto.userRemoveFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.userRemoveDescriptor, new String[] {
            "Session"
        });
        ServerProto.userSearchDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(21);
        ServerProto.userSearchFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.userSearchDescriptor, new String[] {
            "Keyword", "UserId", "UserName", "UserNick", "Texture"
        });
        ServerProto.contactRequestDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(22);
        ServerProto.contactRequestFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.contactRequestDescriptor, new String[] {
            "Add", "FromId", "FromNick", "ToId"
        });
        ServerProto.contactStateDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(23);
        ServerProto.contactStateFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.contactStateDescriptor, new String[] {
            "UserId", "Online", "Name", "Nick", "Texture", "AudioSource"
        });
        ServerProto.memberOperationDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(24);
        ServerProto.memberOperationFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.memberOperationDescriptor, new String[] {
            "ChannelId", "UserId", "Ban", "OptType"
        });
        ServerProto.memberPageDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(25);
        ServerProto.memberPageFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.memberPageDescriptor, new String[] {
            "ChannelId", "PageId", "Members"
        });
        ServerProto.memberListRequestDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(26);
        ServerProto.memberListRequestFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.memberListRequestDescriptor, new String[] {
            "ChannelId"
        });
        ServerProto.channelListenDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(27);
        ServerProto.channelListenFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.channelListenDescriptor, new String[] {
            "ChannelId", "Listen"
        });
        ServerProto.callApplyDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(28);
        ServerProto.callApplyFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.callApplyDescriptor, new String[] {
            "ChannelId", "PhoneNumber", "ApplierId", "Success"
        });
        ServerProto.channelInviteDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(29);
        ServerProto.channelInviteFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.channelInviteDescriptor, new String[] {
            "FromNick", "ToUid", "ChannelId", "ChannelName"
        });
        ServerProto.inviteReplyDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(30);
        ServerProto.inviteReplyFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.inviteReplyDescriptor, new String[] {
            "FromId", "ChannelId", "Accept"
        });
        ServerProto.applyReplyDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(31);
        ServerProto.applyReplyFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.applyReplyDescriptor, new String[] {
            "ChannelId", "ApplierId", "Accept"
        });
        // Index 32 is the last message type registered here. A message added after it needs its
        // own descriptor and table pair.
        ServerProto.serverMessageDescriptor = (Descriptors.Descriptor)ServerProto.getDescriptor().getMessageTypes().get(32);
        ServerProto.serverMessageFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(ServerProto.serverMessageDescriptor, new String[] {
            "MsgType", "MsgContent"
        });
        // Returning null means no extensions need to be registered for this file.
        return null;
    }
}
