/*
 * Keeps one process-wide logger that appends timestamped lines to a text file per calendar day and
 * logged-in user, named yyyyMMdd_userId.txt under the app's log folder on external storage. It can
 * also upload one such file to the server as a multipart POST. The uploading flag is the shared
 * state: scheduleUpload sets it before the request starts, it stops both writeLog and further
 * uploadLogs calls, and the OkHttp callbacks clear it. Nothing is written or uploaded while there
 * is no user with a non-empty id.
 */
package com.renreren.talker.util;

import android.os.Build;
import android.os.Environment;

import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.resp.Resp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FileLogger {
    /**
     * Created on the first getInstance call; with the constructor private, that call is the only
     * way to get one.
     */
    private static FileLogger instance;
    // 上传期间不再写入日志
    private boolean uploading;
    private String appCode;
    /**
     * Ends with a slash because getLogFile and scheduleUpload append file names to it directly.
     */
    private String logDirectory = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/com.renreren.talker/log/";
    /**
     * Gives the yyyyMMdd date prefix, so getLogFile and scheduleUpload build identical names for
     * the same day.
     */
    private SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss:SSS");

    /**
     * The mkdirs result is not checked; if the folder cannot be made, later file operations throw
     * an IOException that is caught and printed.
     */
    private FileLogger() {
        File logDirFile = new File(logDirectory);
        if (!logDirFile.exists()) {
            logDirFile.mkdirs();
        }
    }

    /**
     * The app code the server reported with the version check.
     */
    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public static FileLogger getInstance() {
        if (instance == null) {
            instance = new FileLogger();
        }
        return instance;
    }

    /**
     * If today's file does not exist yet, it is created and the device model and OS release are
     * written to it first. That nested writeLog re-enters here, finds the file now present and
     * appends, so the device line comes before the caller's line.
     */
    private File getLogFile() {
        String userId = getCurrentUserId();
        if (userId == null) {
            return null;
        }

        long currentTime = System.currentTimeMillis();
        String dateStr = fileDateFormat.format(currentTime);
        String logFileName = logDirectory + dateStr + "_" + userId + ".txt";
        File logFile = new File(logFileName);

        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
                String deviceInfo = Build.MODEL + "|||" + Build.VERSION.RELEASE;
                writeLog(deviceInfo);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return logFile;
    }

    /**
     * Opens the file in append mode for each line and closes it again; on an IOException the stack
     * trace is printed and the line is dropped.
     */
    public void writeLog(String logContent) {
        if (uploading) {
            return;
        }

        try {
            File logFile = getLogFile();
            if (logFile == null) {
                return;
            }

            long currentTime = System.currentTimeMillis();
            String timeStr = timeFormat.format(currentTime);
            String logLine = timeStr + " " + logContent + "\n";

            FileOutputStream fos = new FileOutputStream(logFile, true);
            fos.write(logLine.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // "upload" 上传当天日志，其他值上传前一天日志
    public void uploadLogs(String action) {
        // A request made during an upload is ignored, not queued.
        if (uploading) {
            return;
        }

        String userId = getCurrentUserId();
        if (userId == null) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        if ("upload".equals(action)) {
            String dateStr = fileDateFormat.format(calendar.getTime());
            scheduleUpload(dateStr, false);
        } else {
            // Calendar rolls the month and year back as needed, so on the first of a month this
            // gives the last day of the previous month.
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            String dateStr = fileDateFormat.format(calendar.getTime());
            scheduleUpload(dateStr, true);
        }
    }

    /**
     * Returns quietly if that day's file does not exist, leaving uploading false.
     */
    private void scheduleUpload(String dateStr, boolean isPreviousDay) {
        String userId = UserModel.getUserModel().userId;
        String filePath = logDirectory + dateStr + "_" + userId + ".txt";
        File logFile = new File(filePath);

        if (!logFile.exists()) {
            return;
        }

        uploading = true;
        String logMsg = "上传日志，是否是前一天：" + isPreviousDay;
        FileLogger.getInstance().writeLog(logMsg);

        // The thread only builds the request; enqueue hands it to OkHttp, whose callbacks run on
        // OkHttp's own threads.
        new Thread(() -> uploadFile(filePath, isPreviousDay, logFile)).start();
    }

    private void uploadFile(String filePath, boolean isPreviousDay, File logFile) {
        File uploadFile = new File(filePath);
        String fileName = uploadFile.getName();

        String url = ApiClient.getInstance().baseUrl + "appVersion/upload";

        okhttp3.MediaType mediaType = okhttp3.MediaType.parse("application/octet-stream");
        okhttp3.RequestBody fileRequest = okhttp3.RequestBody.create(mediaType, uploadFile);

        okhttp3.MultipartBody multipartBody = new okhttp3.MultipartBody.Builder()
                .setType(okhttp3.MediaType.parse("multipart/form-data"))
                .addFormDataPart("file", fileName, fileRequest)
                .build();

        okhttp3.Request request = new okhttp3.Request.Builder()
                .post(multipartBody)
                .url(url)
                .build();

        // A new client is built for each upload, with 10 s to connect and 15 s per write.
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                .build();

        // uploading is cleared first in both callbacks; any new exit path must also clear it, or
        // logging stays off.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                uploading = false;
                String logMsg = "上传失败，是否是前一天：" + isPreviousDay;
                FileLogger.getInstance().writeLog(logMsg);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response)
                    throws IOException {
                uploading = false;
                Resp resp = null;
                try {
                    resp = JsonUtils.fromJson(response.body().string(), Resp.class);
                } catch (RuntimeException e) {
                    // An answer that is not JSON (an error page) is a failed upload.
                }
                // Success needs a parsed response with error_code "0000". Otherwise the failure
                // line carries the HTTP status when parsing failed, or the server's error_msg.
                if (resp != null && "0000".equals(resp.error_code)) {
                    String logMsg = "上传成功，是否是前一天：" + isPreviousDay;
                    FileLogger.getInstance().writeLog(logMsg);
                    // Only the previous day's file is deleted; today's file is kept and further
                    // lines keep being appended to it.
                    if (isPreviousDay) {
                        logFile.delete();
                    }
                } else {
                    String logMsg = "上传失败，是否是前一天：" + isPreviousDay + "|||" + (resp == null ? response.code() : resp.error_msg);
                    FileLogger.getInstance().writeLog(logMsg);
                }
            }
        });
    }

    /**
     * Returns null for a missing user model or an empty userId; writeLog (through getLogFile) and
     * uploadLogs use this as their logged-in check.
     */
    private String getCurrentUserId() {
        UserModel userModel = UserModel.getUserModel();
        if (userModel == null || StringUtils.isEmpty(userModel.userId)) {
            return null;
        }
        return userModel.userId;
    }
}
