// Stand-in for the AndPermission 2.x library (action): called members only.
package com.yanzhenjie.permission;

public interface a_2<T> {
    void a(T data);
}
