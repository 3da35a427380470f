/*
 * Holds a user_id, file name, remark and file content as a Base64 string.
 */
package com.renreren.talker.model.req;

public class UploadHeadReq extends Req {

    public String user_id;
    public String fileName;
    public String remark;
    public String fileBase64Str;
}
