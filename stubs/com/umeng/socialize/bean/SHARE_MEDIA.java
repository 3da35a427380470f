// Stand-in for the Umeng share SDK: called members only.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    ALIPAY,
    QQ,
    SMS
}
