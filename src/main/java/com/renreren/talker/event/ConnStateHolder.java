/*
 * Carries one of three network statuses in a public field, null until assigned.
 */
package com.renreren.talker.event;

public class ConnStateHolder {
    public enum NetStatus {
        TNet_Status_Succ,
        TNet_Status_Connecting,
        TNet_Status_Disconnect
    }
    public NetStatus status;
}
