/*
 * Base for the upload requests, adding a file name and Base64 content to Req.
 */
package com.renreren.talker.model.req;

public class UploadPhotoReq extends Req {
    public String fileName;
    public String fileBase64Str;
}
