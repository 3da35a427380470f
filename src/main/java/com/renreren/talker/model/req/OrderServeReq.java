/*
 * Pairs a message_id with a server_id, plus the inherited userToken.
 */
package com.renreren.talker.model.req;

public class OrderServeReq extends Req {
    public String message_id;
    public String server_id;
}
