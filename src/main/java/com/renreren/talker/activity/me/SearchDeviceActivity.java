/*
 * Scans for Bluetooth headsets and lists the matching ones under a section header. Pulling to
 * refresh, and the automatic refresh started in onCreate, both call startSearch, which empties the
 * list and starts a scan through the BluetoothVoiceManager singleton. Each found result that
 * passes the name and address filters is appended to devices, the same list the adapter draws
 * from. The refresh indicator stops when the scan stops or is canceled. Closing the screen posts a
 * SearchDeviceClosedHolder on the default EventBus.
 */
package com.renreren.talker.activity.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renreren.talker.R;
import com.renreren.talker.adapter.SearchDeviceAdapter;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.event.SearchDeviceClosedHolder;
import com.renreren.talker.item.SearchResultHolder;
import com.renreren.talker.util.BluetoothVoiceManager;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 搜索蓝牙设备
 */
public class SearchDeviceActivity extends BaseActivity {

    /**
     * Starts the screen with no extras.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, SearchDeviceActivity.class);
        context.startActivity(starter);
    }

    private SmartRefreshLayout refreshLayout;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posted after super.onDestroy on every close and carries no data, so subscribers learn
        // only that the screen closed.
        SearchDeviceClosedHolder emptyHolder = new SearchDeviceClosedHolder();
        EventBus.getDefault().post(emptyHolder);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("连接耳机");
        LayoutInflater.from(this).inflate(R.layout.activity_search_device, contentView);

        refreshLayout = findViewById(R.id.refreshLayout);
        // Only pull-to-refresh is used; loading more is turned off because one scan fills the
        // whole list.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                startSearch();
            }
        });
        // Starts a refresh as if the user had pulled, which reaches startSearch through the
        // listener above.
        refreshLayout.autoRefresh();

        RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the devices list itself, so the view is updated by clearing or adding
        // to that list and then calling notifyDataSetChanged.
        adapter = new SearchDeviceAdapter(this, devices);
        View header = LayoutInflater.from(this).inflate(R.layout.item_blue_tooth_section, null);
        adapter.setHeaderView(header);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Holds at most one result per device address for the current scan.
     */
    private List<SearchResultHolder> devices = new ArrayList<>();
    private SearchDeviceAdapter adapter;

    /**
     * Linear scan of the kept results: a device counts as added when a stored result's address
     * equals newDevice.getAddress().
     */
    private boolean isDeviceAdded(SearchResult newDevice) {
        for (SearchResultHolder oldDevice : devices) {
            String currAddress = oldDevice.result.device.getAddress();
            if (currAddress.equals(newDevice.getAddress())) return true;
        }
        return false;
    }

    private void startSearch() {
        // Results from an earlier scan are dropped and the view is redrawn before the new scan
        // begins.
        devices.clear();
        adapter.notifyDataSetChanged();
        BluetoothVoiceManager.getInstance().startScan(new SearchResponse() {
            @Override
            public void onSearchStarted() {
            }

            @Override
            public void onDeviceFounded(SearchResult result) {
                // Keeps only results whose result.getName() is non-empty and contains "吉言", and only
                // once per address.
                if (!TextUtils.isEmpty(result.getName()) && result.getName().contains("吉言") && !isDeviceAdded(result)) {
                    SearchResultHolder holder = new SearchResultHolder();
                    holder.result = result;
                    devices.add(holder);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onSearchStopped() {
                // Stopping and canceling both end the refresh animation; devices found so far stay
                // in the list.
                refreshLayout.finishRefresh();
            }

            @Override
            public void onSearchCanceled() {
                refreshLayout.finishRefresh();
            }
        }, false);
    }

}
