/*
 * Mutable holder for one public boolean, false until something assigns it.
 */
package com.renreren.talker.event;

public class BooleanHolder {
    public boolean flag;
}
