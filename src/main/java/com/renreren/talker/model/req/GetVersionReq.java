/*
 * Holds an app_code and an app_version as Strings, plus the userToken.
 */
package com.renreren.talker.model.req;

public class GetVersionReq extends Req {

    public String app_code;
    public String app_version;
}
