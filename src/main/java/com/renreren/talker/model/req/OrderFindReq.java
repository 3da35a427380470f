/*
 * Carries a single message_id alongside the userToken inherited from Req.
 */
package com.renreren.talker.model.req;

public class OrderFindReq extends Req {


    public String message_id;
}
