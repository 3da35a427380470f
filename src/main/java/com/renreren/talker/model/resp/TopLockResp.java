/*
 * Wraps an ArrayList of TopLockConvModel entries in data, next to the error fields.
 */
package com.renreren.talker.model.resp;

import com.renreren.talker.model.TopLockConvModel;

import java.util.ArrayList;

public class TopLockResp extends Resp {
    public ArrayList<TopLockConvModel> data;
}
