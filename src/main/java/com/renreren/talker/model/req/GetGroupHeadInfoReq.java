/*
 * Carries user_ids as one String rather than a list, plus the userToken.
 */
package com.renreren.talker.model.req;

public class GetGroupHeadInfoReq extends Req {
    public String user_ids;
}
