/*
 * Mutable holder for one public int count, zero until it is assigned.
 */
package com.renreren.talker.event;

public class CountHolder {
    public int count;
}
