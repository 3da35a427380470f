// Stand-in for the AndPermission 2.x library (action): called members only.
package com.yanzhenjie.permission;

public interface Action<T> {
    void onAction(T data);
}
