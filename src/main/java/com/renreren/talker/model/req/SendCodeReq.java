/*
 * Carries one phone number alongside the userToken inherited from Req.
 */
package com.renreren.talker.model.req;

public class SendCodeReq extends Req {
    public String phone;
}
