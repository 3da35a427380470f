// Stand-in for the JPTabBar library (tab builder): called members only.
package com.jpeng.jptabbar;

public class a_2 {
    private final JPTabBar tabBar;
    private final String[] titles;
    private int[] normalIcons;
    private int[] selectedIcons;

    a_2(JPTabBar tabBar, String[] titles) {
        this.tabBar = tabBar;
        this.titles = titles;
    }

    public a_2 a(int[] icons) {
        normalIcons = icons;
        return this;
    }

    public a_2 b(int... icons) {
        selectedIcons = icons;
        return this;
    }

    public void a() {
        tabBar.build(titles, normalIcons, selectedIcons);
    }
}
