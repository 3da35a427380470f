package com.renreren.talker.event;

/**
 * Holds one string, set by the constructor yet still publicly reassignable afterwards.
 */
public class StringWrapper {
    public StringWrapper(String val) {
        value = val;
    }


    public String value;
}
