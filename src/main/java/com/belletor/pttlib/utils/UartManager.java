/*
 * Drives a serial line. open prepares and opens the device port, registers listeners that route
 * received and sent data to the UartCallback, and sends an initial ping. write, sendPing and pttUp
 * send ASCII commands, and close releases the port.
 */
package com.belletor.pttlib.utils;

import android.util.Log;

import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.utils.noise.NoiseFactory;
import com.belletor.pttlib.utils.noise.NoiseSuppressor;
import com.belletor.pttlib.utils.serialportlibrary.SerialPortManager;
import com.belletor.pttlib.utils.serialportlibrary.SerialPortSetup;

import java.io.File;

public class UartManager
{

    /**
     * Static, so all instances share one port. When a second instance calls open, it finds the
     * port set and skips setup, leaving the listeners bound to the first instance. write does
     * nothing before open assigns the port and after close.
     */
    private static SerialPortManager serialPort;
    boolean cidReceived;
    UartCallback callback;
    int frameCount;
    int frameIndex;
    NoiseSuppressor noiseSuppressor;
    Double spectrum[];
    InterpttService service;
    float samples[];

    public UartManager(InterpttService interpttservice)
    {
        cidReceived = false;
        ready = false;
        frameCount = 0;
        frameIndex = 0;
        samples = new float[640];
        // 321 is 640/2 + 1, sized against the 640-sample frame used for samples and for the noise
        // suppressor.
        spectrum = new Double[321];
        service = interpttservice;
    }

    private void writeCommand(String s)
    {
        write(s);
    }

    public void close()
    {
        if (serialPort != null)
        {
            serialPort.close();
            serialPort = null;
        }
    }

    public void setCallback(UartCallback uartcallback)
    {
        callback = uartcallback;
    }

    public void write(String s)
    {
        if (serialPort != null)
            serialPort.send(AppUtils.toBytes(s));
    }

    public void sendPing()
    {
        writeCommand("ooooo");
    }

    public void pttUp()
    {
        writeCommand("PTTUP");
    }

    public void open()
    {
        // The suppressor is recreated on every call, even when the port is already open.
        noiseSuppressor = NoiseFactory.getInstance().configure().create(640, true);
        if (serialPort == null)
        {
            (new SerialPortSetup()).prepare();
            serialPort = new SerialPortManager();
            serialPort.setOpenCallback(new SerialFileListener(this));
            serialPort.setDataCallback(new SerialDataListener(this));
            // The pttlib.uart.device system property can override the device path, and 115200 is
            // the baud rate passed to open. serialPort stays assigned even when open returns
            // false, so later open calls skip setup until close runs.
            if (serialPort.open(new File(System.getProperty("pttlib.uart.device", "/dev/ttyS5")), 115200))
            {
                // Sends the same string as sendPing.
                writeCommand("ooooo");
            } else
            {
                Log.d("uart", "uart failed");
            }
        }
    }

    private boolean ready;

    public interface UartCallback
    {
        void onRawData(String data);

        void onCallOff(String data);

        void onCid(String data);
    }
}
