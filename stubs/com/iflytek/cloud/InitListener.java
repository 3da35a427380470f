// Stand-in for the iFlytek speech SDK: called members only.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
