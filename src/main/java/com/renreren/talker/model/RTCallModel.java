/*
 * Plain record of channel, user and conversation ids for a call.
 */
package com.renreren.talker.model;

public class RTCallModel {
    public String channelId;
    public String userId;
    public String chatWith;
    public String convId;
    public String joinChannelId;
}
