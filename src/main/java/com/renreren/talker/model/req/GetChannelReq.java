/*
 * Holds a source_id and a user_channel_id, plus the inherited userToken.
 */
package com.renreren.talker.model.req;

public class GetChannelReq extends Req {
    public String source_id;
    public String user_channel_id;
}
