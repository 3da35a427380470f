/*
 * Wraps a list of DepartmentInfo entries in data, next to the inherited error fields.
 */
package com.renreren.talker.model.resp;

import com.renreren.talker.model.DepartmentInfo;

import java.util.List;

public class GetDepartmentsResp extends Resp {

    public List<DepartmentInfo> data;
}
