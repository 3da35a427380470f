// Stand-in for the TUIKit chat UI module: called members only.
package com.tencent.qcloud.tim.uikit.config;

public class GeneralConfig {
}
