/*
 * Wraps a single VersionInfo in data, next to the inherited error fields.
 */
package com.renreren.talker.model.resp;

import com.renreren.talker.model.VersionInfo;

public class GetVersionResp extends Resp {
    public VersionInfo data;
}
