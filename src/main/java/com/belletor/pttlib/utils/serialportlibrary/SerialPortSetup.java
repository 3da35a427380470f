/*
 * Sets a serial device's baud rate and raw mode by running stty. The tool is located once by
 * prepare() and kept in a static field shared by all instances.
 */
package com.belletor.pttlib.utils.serialportlibrary;

import java.io.File;
import java.io.IOException;

/**
 * Line settings for a serial device file. prepare() looks for the system stty tool; without it the
 * port keeps the settings the kernel gave it.
 */
public class SerialPortSetup {
    private static final String[] TOOL_DIRS = {"/system/bin", "/system/xbin", "/vendor/bin", "/bin", "/usr/bin"};
    private static volatile String stty;

    public void prepare() {
        // The first executable stty in TOOL_DIRS order wins; if none is found, stty keeps its
        // previous value.
        for (String dir : TOOL_DIRS) {
            File tool = new File(dir, "stty");
            if (tool.canExecute()) {
                stty = tool.getPath();
                return;
            }
        }
    }

    /**
     * Runs "stty -F <device> <baud> raw -echo" and returns true only on exit code 0. It returns
     * false when prepare() found no tool, the process cannot start, or the wait is interrupted; in
     * the last case the interrupt flag is set again.
     */
    static boolean configure(File device, int baudRate) {
        String tool = stty;
        if (tool == null) {
            return false;
        }
        try {
            Process process = new ProcessBuilder(tool, "-F", device.getPath(), String.valueOf(baudRate), "raw", "-echo")
                    .redirectErrorStream(true).start();
            process.getInputStream().close();
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
