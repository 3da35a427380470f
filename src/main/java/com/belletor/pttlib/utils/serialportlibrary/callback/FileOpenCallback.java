/*
 * Reports whether a file opened; on failure an OpenError names the cause.
 */
package com.belletor.pttlib.utils.serialportlibrary.callback;

import java.io.File;

public interface FileOpenCallback {

    void onOpened(File file);

    void onOpenFailed(File file, OpenError error);

    enum OpenError {
        NO_READ_WRITE_PERMISSION,
        OPEN_FAIL
    }
}
