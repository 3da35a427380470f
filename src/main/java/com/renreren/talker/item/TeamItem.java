/*
 * List row built from a TeamDetailInfo record by copying its fields one at a time into public
 * fields; the no-argument form makes a section header instead.
 */
package com.renreren.talker.item;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.chad.library.adapter.base.entity.SectionMultiEntity;
import com.renreren.talker.model.TeamDetailInfo;

public class TeamItem extends SectionMultiEntity<String> implements MultiItemEntity {
    public String fileNameHead;
    public String remark;
    public Integer status;
    public String nickname;
    public String teamHeadId;
    public String departmentHeadId;
    public String teamDetailId;
    public String userId;

    public boolean expanded;
    public boolean selected;

    public TeamItem(TeamDetailInfo dfo) {
        // Empty section title; rows built this way are not headers.
        super("");
        fileNameHead = dfo.file_name_head;
        remark = dfo.remark;
        status = dfo.status;
        nickname = dfo.nickname;
        teamHeadId = dfo.team_head_id;
        departmentHeadId = dfo.department_head_id;
        teamDetailId = dfo.team_detail_id;
        userId = dfo.user_id;
    }

    public TeamItem() {
        super("");
        // The header flag is set directly on the inherited field, after the super call.
        isHeader = true;
    }

    /**
     * Every row reports type 0, headers included.
     */
    @Override
    public int getItemType() {
        return 0;
    }
}
