/*
 * Public-field record linking a talk user and talk channel to lock and check flags held as ints,
 * with creator and updater names and DateObject timestamps.
 */
package com.renreren.talker.model;

public class TopLockConvModel {

    public int talk_user_id;
    public int talk_channel_id;
    public String remark;
    public int channel_locked;
    public int channel_checked;
    public String creator;
    public DateObject created_date_start;
    public DateObject created_date_end;
    public DateObject created_date;
    public String updater;
    public DateObject updated_date;
    public String source_id;
    public String id;
    public String user_id;
    public String user_name;
    public String user_channel_id;
}
