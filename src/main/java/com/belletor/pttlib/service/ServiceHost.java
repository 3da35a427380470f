/*
 * MessageSender calls these from its connection and sender threads, not from the UI thread.
 */
package com.belletor.pttlib.service;

/**
 * What the connection reports to the service: its step (0 down, 1 connecting, 2 transport up), a
 * broken link, a UDP path that stopped answering.
 */
public interface ServiceHost {
    void onRawDisconnect(String error);

    void onConnStep(int step);

    void onPingDue();

    boolean hasDisconnectReason();

    InterpttProtocolHandler getProtocolHandler();
}
