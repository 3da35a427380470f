/*
 * Wraps one page of UserInfo in data; recordCount is a separate int that defaults to 0.
 */
package com.renreren.talker.model.resp;

import com.renreren.talker.model.UserInfo;

import java.util.List;

public class SearchContactsResp extends Resp {


    public List<UserInfo> data;
    public int recordCount;
}
