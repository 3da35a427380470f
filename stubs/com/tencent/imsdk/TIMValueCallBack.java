// Stand-in for the Tencent IM SDK 4.x (a client of the IM cloud that the server stand-in stubs/server/ApiServer keeps): called members only.
package com.tencent.imsdk;

public interface TIMValueCallBack<T> {
    void onError(int code, String desc);

    void onSuccess(T t);
}
