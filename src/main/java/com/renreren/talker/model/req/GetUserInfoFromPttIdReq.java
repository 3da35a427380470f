/*
 * Holds a talk_channel_id and a talk_user_id, plus the inherited userToken.
 */
package com.renreren.talker.model.req;

public class GetUserInfoFromPttIdReq extends Req {
    public String talk_channel_id;
    public String talk_user_id;
}
