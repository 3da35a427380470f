/*
 * Takes user_id through its only constructor; noUseCache defaults to false unless assigned.
 */
package com.renreren.talker.model.req;

public class GetUserTeamsReq extends Req {
    public String user_id;
    public boolean noUseCache;

    public GetUserTeamsReq(String user_id) {
        this.user_id = user_id;
    }
}
