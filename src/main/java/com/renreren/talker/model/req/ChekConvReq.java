/*
 * Holds two String fields, channel_checked and user_channel_id, plus the inherited userToken.
 */
package com.renreren.talker.model.req;

public class ChekConvReq extends Req {
    public String channel_checked;
    public String user_channel_id;
}
