/*
 * Adds only a department_detail_id field to TeamDetailInfo, with no new logic.
 */
package com.renreren.talker.model;

public class DepartmentDetailInfo extends TeamDetailInfo {
    public String department_detail_id;
}
