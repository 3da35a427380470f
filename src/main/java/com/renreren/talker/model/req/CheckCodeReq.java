/*
 * Holds a phone number and a code, plus the inherited userToken.
 */
package com.renreren.talker.model.req;

public class CheckCodeReq extends Req {
    public String code;
    public String phone;
}
