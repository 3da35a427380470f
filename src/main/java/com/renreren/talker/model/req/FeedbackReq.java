/*
 * Builds a feedback message whose user_id is final and read from UserModel.getUserModel() once,
 * when the object is constructed, so later changes to that model never reach an existing request.
 * The type field starts at 0 unless the caller assigns it.
 */
package com.renreren.talker.model.req;

import com.renreren.talker.model.UserModel;

public class FeedbackReq extends Req {
    public String msg;
    public String remark;
    public final String user_id = UserModel.getUserModel().userId;
    public int type = 0;
}
