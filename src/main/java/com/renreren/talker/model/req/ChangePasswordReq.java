/*
 * Pairs a user_id with a new password, on top of the inherited userToken.
 */
package com.renreren.talker.model.req;

public class ChangePasswordReq extends Req {
    public String password;
    public String user_id;
}
