package com.renreren.talker.event;

/**
 * Declares nothing, so an instance holds no state beyond its class identity.
 */
public class TalkStartedHolder {
}
