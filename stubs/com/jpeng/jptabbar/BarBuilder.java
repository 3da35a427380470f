// Stand-in for the JPTabBar library (tab builder): called members only.
package com.jpeng.jptabbar;

public class BarBuilder {
    private final JPTabBar tabBar;
    private final String[] titles;
    private int[] normalIcons;
    private int[] selectedIcons;

    BarBuilder(JPTabBar tabBar, String[] titles) {
        this.tabBar = tabBar;
        this.titles = titles;
    }

    public BarBuilder setNormalIcons(int[] icons) {
        normalIcons = icons;
        return this;
    }

    public BarBuilder setSelectedIcons(int... icons) {
        selectedIcons = icons;
        return this;
    }

    public void generate() {
        tabBar.build(titles, normalIcons, selectedIcons);
    }
}
