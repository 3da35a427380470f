// Stand-in for the Pgyer update SDK: called members only. There is no update service here: every check finds no update.
package com.pgyersdk.update;

import android.os.Handler;
import android.os.Looper;

public class PgyUpdateManager {

    /**
     * Empty here, so nothing is downloaded or installed, while the SDK downloads the package at
     * this link.
     */
    public static void downLoadApk(String url) {
    }

    public static class Builder {
        private boolean forced;
        private boolean userCanRetry;
        private boolean deleteHistoryApk;
        private UpdateManagerListener listener;

        public Builder setForced(boolean forced) {
            this.forced = forced;
            return this;
        }

        public Builder setUserCanRetry(boolean userCanRetry) {
            this.userCanRetry = userCanRetry;
            return this;
        }

        public Builder setDeleteHistroyApk(boolean deleteHistoryApk) {
            this.deleteHistoryApk = deleteHistoryApk;
            return this;
        }

        public Builder setUpdateManagerListener(UpdateManagerListener listener) {
            this.listener = listener;
            return this;
        }

        public void register() {
            final UpdateManagerListener target = listener;
            if (target != null) {
                new Handler(Looper.getMainLooper()).post(target::onNoUpdateAvailable);
            }
        }
    }
}
