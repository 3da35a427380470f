/*
 * Adds no fields, so it carries only the error_code and error_msg inherited from Resp.
 */
package com.renreren.talker.model.resp;

public class SaveDepartmentResp extends Resp {
}
