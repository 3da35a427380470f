// Stand-in for the PictureSelector 2.x library (selector entry): called members only.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.FileUriExposedException;
import android.widget.Toast;

import java.io.File;

public class PictureSelector {
    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    /**
     * Hands the video to another app's player through a view intent, while the library plays it in
     * its own screen.
     */
    public void externalPictureVideo(String path) {
        if (activity == null || path == null) {
            return;
        }
        Uri uri = path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | FileUriExposedException e) {
            Toast.makeText(activity, "无法播放该视频", Toast.LENGTH_SHORT).show();
        }
    }
}
