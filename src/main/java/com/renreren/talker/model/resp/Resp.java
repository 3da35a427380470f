/*
 * Serves as the base of every response class here except GroupHeadInfo, giving each an error_code
 * and error_msg.
 */
package com.renreren.talker.model.resp;

public class Resp {
    public String error_code;
    public String error_msg;
}
