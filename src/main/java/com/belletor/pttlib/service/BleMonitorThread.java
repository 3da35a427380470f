/*
 * Watchdog for BLE GATT requests, run on its own thread while the service's workerRunning flag
 * stays true. It sleeps 100 ms per pass and counts passes in the service's shared workerCount.
 * Once the count exceeds 100 and a request is still current, it reports that request as failed
 * with TIMEOUT and as an abnormal status. It then hands the cleanup to BleRequestResetTask on a
 * fresh thread and ends. An interrupt during the sleep also ends the loop.
 */
package com.belletor.pttlib.service;

import android.util.Log;

import com.belletor.pttlib.ble.GattRequest;

/**
 * 蓝牙超时处理线程
 */
class BleMonitorThread implements Runnable {

    final InterpttService service;

    BleMonitorThread(InterpttService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Log.d("blelib", "monitoring thread start");
        // Resetting here means a freshly started monitor always begins a full timeout window.
        service.workerCount = 0;
        while (service.workerRunning) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.d("blelib", "monitoring thread exception");
                break;
            }
            // workerCount is shared with the service and is reset only at thread start here. With
            // no current request it keeps counting past 100.
            service.workerCount = service.workerCount + 1;
            // Example: more than 100 passes of about 100 ms each gives a timeout after roughly 10
            // s of monitoring.
            if (service.workerCount > 100) {
                if (service.currentRequest != null) {
                    Log.d("blelib", "-processrequest type " + service.currentRequest.type + " address " + service.currentRequest.address + " [timeout]");
                    service.onRequestFailed(service.currentRequest.address, service.currentRequest.type, GattRequest.FailReason.TIMEOUT);
                    service.onStatusAbnormal("-processrequest type " + service.currentRequest.type + " address " + service.currentRequest.address + " [timeout]");
                    // The reset runs on a separate thread, and the loop breaks right after, so
                    // this monitor stops watching once it has reported one timeout.
                    Thread thread = new Thread(new BleRequestResetTask(this), "th-ble");
                    thread.start();
                    break;
                }
            }
        }
        Log.d("blelib", "monitoring thread stop");
    }
}
