/*
 * Wraps a single ToTalkChannel in data, next to the inherited error fields.
 */
package com.renreren.talker.model.resp;

import com.renreren.talker.model.ToTalkChannel;

public class GetChannelResp extends Resp {
    public ToTalkChannel data;
}
