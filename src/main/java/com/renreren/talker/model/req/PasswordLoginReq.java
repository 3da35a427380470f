/*
 * Pairs a user_code with a password, plus the inherited userToken.
 */
package com.renreren.talker.model.req;

public class PasswordLoginReq extends Req {
    public String user_code;
    public String password;
}
