package com.renreren.talker.event;

/**
 * Posted after a conversation's local history was cleared, so an open chat empties its list.
 */
public class ClearMessageHolder {
}
