package com.renreren.talker.event;

/**
 * Pairs a text value with a boolean flag, both held in public fields.
 */
public class StringFlagHolder {
    public String text;
    public boolean flag;
}
