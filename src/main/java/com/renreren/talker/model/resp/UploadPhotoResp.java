/*
 * Wraps a single String in data, next to the inherited error_code and error_msg.
 */
package com.renreren.talker.model.resp;

public class UploadPhotoResp extends Resp {

    public String data;
}
