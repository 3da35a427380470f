/*
 * Carries a single user_id alongside the userToken inherited from Req.
 */
package com.renreren.talker.model.req;

public class GetUserInfoReq extends Req {
    public String user_id;
}
