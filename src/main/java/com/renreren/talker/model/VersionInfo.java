/*
 * Plain record of a version string, status, file name, app code and remark.
 */
package com.renreren.talker.model;

public class VersionInfo {
    public String version;
    public int status;
    public String file_name;
    public String app_code;
    public String remark;
}
