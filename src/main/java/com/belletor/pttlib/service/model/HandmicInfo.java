/*
 * Holds descriptive strings for a hand microphone. The constructor sets every field to an empty
 * string, so none of them starts out null.
 */
package com.belletor.pttlib.service.model;

import androidx.annotation.Keep;

@Keep
public class HandmicInfo {
    public String model;
    public String serial;
    public String firmware;
    public String hardware;
    public String software;
    public String manufacturer;

    public HandmicInfo() {
        model = "";
        serial = "";
        firmware = "";
        hardware = "";
        software = "";
        manufacturer = "";
    }
}
