/*
 * Holds an app version, phone type, phone version and user_id, all as Strings.
 */
package com.renreren.talker.model.req;

public class UpdatePhoneTypeReq extends Req {
    public String app_version;
    public String phone_type;
    public String phone_version;
    public String user_id;
}
