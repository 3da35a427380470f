/*
 * Holds a phone number and a code, with the same fields as CheckCodeReq.
 */
package com.renreren.talker.model.req;

public class LoginReq extends Req {
    public String code;
    public String phone;
}
