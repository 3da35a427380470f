/*
 * Pairs a user_id with file_name_head; this class does not extend Resp and serves as the element
 * type of GetGroupHeadInfoResp.data.
 */
package com.renreren.talker.model.resp;

public class GroupHeadInfo {
    public String file_name_head;
    public String user_id;
}
