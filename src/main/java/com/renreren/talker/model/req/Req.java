/*
 * Serves as the base of every request class here, each of which inherits the userToken field
 * directly or through UploadPhotoReq.
 */
package com.renreren.talker.model.req;

public class Req {
    public String userToken;
}
