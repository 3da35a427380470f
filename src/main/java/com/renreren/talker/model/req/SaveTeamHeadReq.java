/*
 * Extends UploadPhotoReq rather than Req, so besides the team fields it also carries fileName,
 * fileBase64Str and the userToken. status is an Integer and stays null unless set.
 */
package com.renreren.talker.model.req;

public class SaveTeamHeadReq extends UploadPhotoReq {


        public String team_head_id;
        public String team_name;
        public String company_info;
        public String hangye;
        public String scale;
        public String address;
        public Integer status;
        public String remark;
        public String user_id;
}
