/*
 * Pairs an int code with a textual reason, both public and unset initially.
 */
package com.renreren.talker.event;

public class IntStringHolder {
    public int code;
    public String reason;
}
