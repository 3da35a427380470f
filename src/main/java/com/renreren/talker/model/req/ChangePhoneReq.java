/*
 * Pairs a user_id with a new phone value, plus the inherited userToken.
 */
package com.renreren.talker.model.req;

public class ChangePhoneReq extends Req {
    public String phone;
    public String user_id;
}
