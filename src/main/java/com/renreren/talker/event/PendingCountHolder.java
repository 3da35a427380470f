/*
 * Event object with one public long, set by whoever posts it.
 */
package com.renreren.talker.event;

/**
 * Carries one long, which is 0 until assigned.
 */
public class PendingCountHolder {
    public long timestamp;
}
