/*
 * Wraps a list of DepartmentDetailInfo entries in data, next to the error fields.
 */
package com.renreren.talker.model.resp;

import com.renreren.talker.model.DepartmentDetailInfo;

import java.util.List;

public class GetDepartmentDetailResp extends Resp {
    public List<DepartmentDetailInfo> data;
}
