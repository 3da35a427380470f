/*
 * Handles network change broadcasts by refreshing the service's networkType, then choosing from
 * the connection state whether to start the service or drop the connection. When disconnected on
 * Wi-Fi or mobile it starts the service with the repeating_task action. When connected, it
 * disconnects after a change of network type, or on Wi-Fi after an IP address change. With neither
 * network, any live connection is dropped.
 */
package com.belletor.pttlib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.utils.AppUtils;

class NetworkChangeReceiver extends BroadcastReceiver {
    final InterpttService service;

    NetworkChangeReceiver(InterpttService interpttService) {
        this.service = interpttService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only networkType is refreshed here; lastNetworkType and ipAddress are read as the
        // service holds them and are not updated by this receiver.
        this.service.networkType = AppUtils.getNetworkType(this.service);
        InterpttService.ConnState connectionState = this.service.getConnectionState();
        Intent serviceIntent;
        if (this.service.networkType == LibConstants.NetworkType.WIFI) {
            if (connectionState == InterpttService.ConnState.CONNECTION_STATE_DISCONNECTED) {
                // The disconnected case is handed to the service as a start intent with the
                // repeating_task action instead of connecting here.
                serviceIntent = new Intent(this.service, InterpttService.class);
                serviceIntent.setAction("com.belletor.pttlib.repeating_task");
                this.service.startService(serviceIntent);
            } else if (connectionState != InterpttService.ConnState.CONNECTION_STATE_CONNECTING && connectionState != InterpttService.ConnState.CONNECTION_STATE_SYNCHRONIZING && connectionState == InterpttService.ConnState.CONNECTION_STATE_CONNECTED && (this.service.lastNetworkType != LibConstants.NetworkType.WIFI || AppUtils.getIpAddress(this.service) != this.service.ipAddress)) {
                this.service.disconnect();
            }
        } else if (this.service.networkType == LibConstants.NetworkType.MOBILE) {
            if (connectionState == InterpttService.ConnState.CONNECTION_STATE_DISCONNECTED) {
                serviceIntent = new Intent(this.service, InterpttService.class);
                serviceIntent.setAction("com.belletor.pttlib.repeating_task");
                this.service.startService(serviceIntent);
            } else if (connectionState == InterpttService.ConnState.CONNECTION_STATE_CONNECTED && this.service.lastNetworkType != LibConstants.NetworkType.MOBILE) {
                this.service.disconnect();
            }
        } else if (connectionState == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
            this.service.disconnect();
        }
    }
}
