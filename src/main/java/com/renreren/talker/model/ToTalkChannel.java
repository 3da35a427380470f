/*
 * Pairs a talk user id with a talk channel id, both held as int.
 */
package com.renreren.talker.model;

public class ToTalkChannel {
    public int talk_user_id;

    //需要对其进行对讲的channel的id
    public int talk_channel_id;
}
