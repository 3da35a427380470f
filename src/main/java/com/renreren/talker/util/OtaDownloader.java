package com.renreren.talker.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the headset firmware from the app's server (baseUrl + FIRMWARE_PATH) into the app's
 * files dir. The callbacks run on the main thread.
 */
public class OtaDownloader {
    public static final String FIRMWARE_PATH = "file/firmware.bin";
    public static final String FIRMWARE_FILE = "firmware.bin";

    private static OtaDownloader instance;
    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface DownloadCallback {
        void onDownloadSuccess();

        void onDownloadFailure();
    }

    public static synchronized OtaDownloader getInstance() {
        if (instance == null) {
            instance = new OtaDownloader();
        }
        return instance;
    }

    public void downloadFirmware(Context context, final DownloadCallback callback) {
        final File target = new File(context.getFilesDir(), FIRMWARE_FILE);
        Request request = new Request.Builder().url(ApiClient.getInstance().baseUrl + FIRMWARE_PATH).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.log("firmware download failed: " + e.getMessage());
                handler.post(callback::onDownloadFailure);
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean ok = false;
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        File part = new File(target.getPath() + ".part");
                        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) != -1) {
                                out.write(buffer, 0, n);
                            }
                        }
                        ok = part.length() > 0 && (!target.exists() || target.delete()) && part.renameTo(target);
                    }
                } catch (IOException e) {
                    LogUtils.log("firmware save failed: " + e.getMessage());
                } finally {
                    response.close();
                }
                handler.post(ok ? callback::onDownloadSuccess : callback::onDownloadFailure);
            }
        });
    }
}
