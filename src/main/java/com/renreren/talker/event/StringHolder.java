package com.renreren.talker.event;

/**
 * Mutable holder for one string in a public field, null until assigned.
 */
public class StringHolder {
    public String text;
}
