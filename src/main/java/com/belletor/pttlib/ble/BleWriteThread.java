/*
 * Runs a loop on its own thread that stores a zero-filled buffer in the given characteristic and
 * asks the transport to write it, until the running flag is cleared. start creates and starts the
 * worker, and stop clears the flag and joins the worker while holding the lock. The transport must
 * also implement BleGattOps, because run casts it. running is static, so stopping any instance
 * ends the loop of every instance.
 */
package com.belletor.pttlib.ble;

import android.annotation.SuppressLint;

import com.belletor.pttlib.service.InterpttService;

import java.util.Observable;
import java.util.Observer;

/**
 * Writes a zero-filled buffer repeatedly through the transport's gated write. While the gate is
 * held, writeGattCharacteristic returns false at once, so the loop spins without pausing.
 */
public class BleWriteThread implements Runnable, Observer {

    private static volatile int running = 0;

    private Thread worker;
    private Object lock = new Object();

    public final int idleMode = 0;
    public final int activeMode = 1;
    private int mtuPayload;
    private final InterpttService service;
    private int bufferLength;
    private BleTransport controller;
    private GattCharacteristicWrapper characteristic;
    private String address;

    @SuppressLint({"InlinedApi", "NewApi"})
    public BleWriteThread(InterpttService interpttService, String SdkAddress, BleTransport transport, GattCharacteristicWrapper controlCharacteristic) {
        service = interpttService;
        controller = transport;
        characteristic = controlCharacteristic;
        address = SdkAddress;

        // The MTU loses 3 bytes, then 2 more: an MTU of 247 gives mtuPayload 244, bufferLength 242
        // and a 243-byte buffer in run.
        mtuPayload = this.service.getBleMtu() - 3;
        bufferLength = mtuPayload - 2;
    }

    public void start() {
        synchronized (lock) {
            running = 1;
            worker = new Thread(this);
            worker.start();
        }
    }

    public void stop() {
        synchronized (lock) {
            running = 0;

            try {
                if (worker != null)
                worker.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void run() {

        byte[] buffer = new byte[bufferLength + 1];

        while (running !=0) {

            buffer[0] =0;
            if(controller !=null) {
                characteristic.writeBytes(buffer);
                ((BleGattOps) controller).writeGattCharacteristic(address, characteristic);
            }
            else
            {
                // With no transport, the loop ends after its first pass and the service is told to
                // end the speed test.
                running =0;
                service.LeSpeedTest(false);
            }
        }
    }

    @Override
    public void update(Observable aObservable, Object aObject) {
    }
}
