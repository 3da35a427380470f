/*
 * Holds the same four fields as LoginResp: user id and name, urlSig and userToken.
 */
package com.renreren.talker.model.resp;

public class RegistResp extends Resp {

    public String user_id;
    public String user_name;
    public String urlSig;
    public String userToken;
}
