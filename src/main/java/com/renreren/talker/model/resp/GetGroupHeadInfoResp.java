/*
 * Wraps a list of GroupHeadInfo pairs in data, next to the inherited error fields.
 */
package com.renreren.talker.model.resp;

import java.util.List;

public class GetGroupHeadInfoResp extends Resp {
    public List<GroupHeadInfo> data;
}
