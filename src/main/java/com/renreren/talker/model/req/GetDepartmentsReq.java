/*
 * Adds no fields, so it carries only the userToken inherited from Req.
 */
package com.renreren.talker.model.req;

public class GetDepartmentsReq extends Req {
}
