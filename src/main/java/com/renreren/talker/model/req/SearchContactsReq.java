/*
 * Holds a name and phone filter plus paging values, with pageNo and pageSize kept as Strings.
 */
package com.renreren.talker.model.req;

public class SearchContactsReq extends Req {
    public String user_name;
    public String phone;
    public String pageNo;
    public String pageSize;
}
