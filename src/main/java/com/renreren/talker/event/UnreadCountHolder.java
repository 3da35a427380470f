/*
 * Event object holding one long id; subscribers tell it apart by type.
 */
package com.renreren.talker.event;

/**
 * Carries one long id, which is 0 until assigned.
 */
public class UnreadCountHolder {
    public long id;
}
