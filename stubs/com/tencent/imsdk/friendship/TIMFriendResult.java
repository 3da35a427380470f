// Stand-in for the Tencent IM SDK 4.x: only the type, for TIMFriendshipManager.addBlackList's callback, which the app leaves null.
package com.tencent.imsdk.friendship;

public class TIMFriendResult {
}
