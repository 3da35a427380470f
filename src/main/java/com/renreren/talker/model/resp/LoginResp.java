/*
 * Holds the user id and name, urlSig and userToken next to the error fields.
 */
package com.renreren.talker.model.resp;

public class LoginResp extends Resp {

    public String user_id;
    public String user_name;
    public String urlSig;
    public String userToken;
}
