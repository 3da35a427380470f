/*
 * Holds group, message and wechat ids as Strings, plus the inherited userToken.
 */
package com.renreren.talker.model.req;

public class CreateOrderReq extends Req {
    public String group_id;
    public String message_id;
    public String wechat_id;
}
