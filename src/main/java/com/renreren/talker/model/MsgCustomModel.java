/*
 * Pairs an int type with an ext string; the constants 1 to 4 are the type values declared here.
 */
package com.renreren.talker.model;

public class MsgCustomModel {
    public int type;
    public String ext;

    public static final int RTCall = 1;
    public static final int RTCallEnd = 2;
    public static final int JoinGroup = 3;
    public static final int JoinGroupSuccess = 4;
}
