/*
 * Wraps one long time value so that other records can nest it.
 */
package com.renreren.talker.model;

public class DateObject {

    public long time;
}
