/*
 * Adds a team_head_id to the file name and Base64 content inherited from UploadPhotoReq.
 */
package com.renreren.talker.model.req;

public class UploadTeamPhotoReq extends UploadPhotoReq {
    public String team_head_id;
}
