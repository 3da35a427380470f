// Stand-in for the JPTabBar library (tab select listener): called members only.
package com.jpeng.jptabbar;

public interface d_2 {
    void a(int index);

    boolean b(int index);
}
