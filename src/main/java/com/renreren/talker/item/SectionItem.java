/*
 * Sectioned multi-type list entry that can stand for a department, group or team row, with
 * optional child entries and expanded and last-child flags for tree display. Equality uses
 * identity keys rather than object identity, so list lookups and hash sets treat two entries for
 * the same department, or for the same team, as one.
 */
package com.renreren.talker.item;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.chad.library.adapter.base.entity.SectionMultiEntity;
import com.renreren.talker.model.Department;
import com.renreren.talker.model.UserTeamInfo;
import com.tencent.imsdk.ext.group.TIMGroupBaseInfo;

import java.util.List;
import java.util.Objects;

public class SectionItem extends SectionMultiEntity<String> implements MultiItemEntity {
    public Department department;
    public List<SectionItem> children;
    public boolean expanded = false;
    public boolean departmentRoot;
    public boolean lastChild;

    public TIMGroupBaseInfo group;
    public UserTeamInfo team;

    public int itemType;
    @Override
    public int getItemType() {
        return itemType;
    }

    /**
     * Set only by the three-argument constructor; the other constructors leave it false.
     */
    private boolean selectable;

    public SectionItem(int type, String title, boolean selectable) {
        super(title);
        this.selectable = selectable;
        itemType = type;
    }

    public SectionItem(boolean isHeader, String team_name) {
        super(isHeader, team_name);
    }

    /**
     * Department-root form: item type 5 and departmentRoot set, with the first argument as the
     * section title.
     */
    public SectionItem(String team_name, Department dep) {
        super(team_name);
        itemType = 5;
        department = dep;
        departmentRoot = true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so an instance of a subclass never equals a SectionItem.
        if (!obj.getClass().equals(this.getClass())) {
            return false;
        }
        SectionItem t = (SectionItem)obj;
        // When both entries have a department, only the department name and head id decide, and
        // teams are never consulted; otherwise two teams are compared by name and head id.
        if (department != null && t.department != null) {
            if (department.department_name.equals(t.department.department_name) &&
                    department.department_head_id.equals(t.department.department_head_id))
                return true;
        } else if (team != null && t.team != null) {
            if (team.team_name.equals(t.team.team_name) &&
                    team.team_head_id.equals(t.team.team_head_id))
                return true;
        }
        // Mismatched keys, or entries lacking both a department pair and a team pair, end here as
        // unequal.
        return false;
    }

    /**
     * From the same keys as equals: the department's when there is one, else the team's.
     */
    @Override
    public int hashCode() {
        if (department != null) {
            return Objects.hash(department.department_name, department.department_head_id);
        }
        // An entry with neither department nor team hashes to 0.
        return team == null ? 0 : Objects.hash(team.team_name, team.team_head_id);
    }
}
