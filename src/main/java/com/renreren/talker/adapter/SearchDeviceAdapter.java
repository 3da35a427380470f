/*
 * Lists scanned Bluetooth devices with a connect button on each row, using each holder's rssi
 * field as the connection state. A bind refreshes that state from BluetoothVoiceManager unless a
 * connect or disconnect started here is still pending, then sets the button's label and
 * background. A click starts a connect or disconnect and sets the pending state at once. The async
 * callbacks then write the final state and call notifyItemChanged to redraw the row. The connected
 * device's address is saved under "BlueToothMac" and cleared on disconnect.
 */
package com.renreren.talker.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renreren.talker.R;
import com.renreren.talker.item.SearchResultHolder;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.BluetoothVoiceManager;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;

import java.util.List;

public class SearchDeviceAdapter extends BaseQuickAdapter {

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        convertDevice(helper, (SearchResultHolder)item);
    }

    public SearchDeviceAdapter(Context context, List<SearchResultHolder> datas) {
        super(R.layout.item_blue_tooth_device, datas);

        mContext = context;
    }


    protected void convertDevice(BaseViewHolder helper,
                                 SearchResultHolder item) {
        SearchResultHolder device = item;

        // Captured at bind time, so the click handler and its callbacks redraw this position.
        int position = helper.getAdapterPosition();


        String name = item.result.device.getName();
        // A device with a null or empty name is shown as "未知设备".
        if(name != null && name.length() > 0){
            helper.setText(R.id.tv_name, item.result.device.getName());
        }else{
            helper.setText(R.id.tv_name, "未知设备");
        }


        // 0: idle, 1: connecting, 2: connected, 3: disconnecting
        if(device.rssi != 1 && device.rssi != 3){
            // Skipped in states 1 and 3, so the pending state set by a click survives later binds
            // until its callback replaces it.
            device.rssi = BluetoothVoiceManager.getInstance().getConnectStatus(device.result.device.getAddress());
        }
        // States 2 and 3 both show "断开连接", but 3 uses the same grey background as the connecting
        // state. State 0 and any other code show "连接".
        if (item.rssi == 2) {
            helper.setText(R.id.btn_connect, "断开连接");
            helper.setBackgroundRes(R.id.btn_connect, R.drawable.shape_theme_radius_5);
        } else if(item.rssi == 1){
            helper.setText(R.id.btn_connect, "正在连接");
            helper.setBackgroundRes(R.id.btn_connect, R.drawable.shape_e5e5e5_radius_5);
        } else if (item.rssi == 3) {
            helper.setText(R.id.btn_connect, "断开连接");
            helper.setBackgroundRes(R.id.btn_connect, R.drawable.shape_e5e5e5_radius_5);
        } else {
            helper.setText(R.id.btn_connect, "连接");
            helper.setBackgroundRes(R.id.btn_connect, R.drawable.shape_theme_radius_5);
        }


        Button button = (Button)helper.getView(R.id.btn_connect);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When connected, starts a disconnect and shows state 3. It then registers for the
                // next status change, which resets the row to 0 whatever its code.
                if(device.rssi == 2)
                {
                    BluetoothVoiceManager.getInstance().disconnect(device.result.device.getAddress());
                    device.rssi = 3;
                    notifyItemChanged(position);

                    BluetoothVoiceManager.getInstance().registerNotify(device.result.device.getAddress(), new BleConnectStatusListener() {
                        @Override
                        public void onConnectStatusChanged(String address, int code) {

                            device.rssi = 0;
                            notifyItemChanged(position);
                        }
                    });

                    AppPrefs.getInstance().putString("BlueToothMac","");
                    return;
                }
                else if(device.rssi == 1 || device.rssi == 3){
                    return;
                }
                else {
                    BluetoothVoiceManager.getInstance().connect(device.result.device.getAddress(), new BleConnectResponse() {
                        @Override
                        public void onResponse(int code, BleGattProfile profile) {
                            // Code 0 sets state 2 and stores the address. The service and
                            // characteristic are handed to BluetoothVoiceManager only when the
                            // profile contains that pair.
                            if(code ==0 ) {
                                device.rssi = 2;
                                AppPrefs.getInstance().putString("BlueToothMac",device.result.device.getAddress());
                                if (profile.containsCharacter(BluetoothVoiceManager.SERVICE_UUID, BluetoothVoiceManager.CHARACTERISTIC_UUID)) {
                                    BluetoothVoiceManager.getInstance().onServiceResolved(device.result.device.getAddress(), BluetoothVoiceManager.SERVICE_UUID, BluetoothVoiceManager.CHARACTERISTIC_UUID);
                                }
                            } else {
                                // Not connected: the next bind reads the state again.
                                device.rssi = 0;
                            }
                            notifyItemChanged(position);
                        }
                    });
                }
                // Reached only on the connect path, right after connect() is called. The row shows
                // "正在连接" until onResponse sets 2 or 0.
                device.rssi = 1;
                notifyItemChanged(position);
            }
        });
    }
}
