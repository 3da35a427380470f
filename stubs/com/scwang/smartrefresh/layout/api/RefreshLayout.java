// Stand-in for the SmartRefreshLayout 1.x library: called members only.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    RefreshLayout finishRefresh();
}
