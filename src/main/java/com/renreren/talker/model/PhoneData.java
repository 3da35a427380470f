/*
 * Holds the other party's id, a ScreenPhoneActivity.Status and an int roomId.
 */
package com.renreren.talker.model;

import com.renreren.talker.activity.ScreenPhoneActivity;

public class PhoneData {
    public String otherId;
    public ScreenPhoneActivity.Status status;

    public int roomId;
}
