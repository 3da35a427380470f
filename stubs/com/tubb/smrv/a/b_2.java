// Stand-in for the SwipeMenu library (swipe switch listener): called members only.
package com.tubb.smrv.a;

public interface b_2 {
    void a(com.tubb.smrv.b_2 swipeMenuLayout);

    void b(com.tubb.smrv.b_2 swipeMenuLayout);

    void c(com.tubb.smrv.b_2 swipeMenuLayout);

    void d(com.tubb.smrv.b_2 swipeMenuLayout);
}
