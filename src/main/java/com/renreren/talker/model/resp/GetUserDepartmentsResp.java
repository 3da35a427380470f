/*
 * Wraps a list of Department entries in data, next to the inherited error fields.
 */
package com.renreren.talker.model.resp;

import com.renreren.talker.model.Department;

import java.util.List;

public class GetUserDepartmentsResp extends Resp {

    public List<Department> data;
}
