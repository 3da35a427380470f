package com.renreren.talker.activity.me;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.req.UploadHeadReq;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * My head photo, full width. A new one is picked from the gallery, scaled to at most 640 px,
 * uploaded as JPEG Base64 with imuser/uploadHead, and shown at once.
 */
public class MyHeadActivity extends BaseActivity {
    private static final String EXTRA_FILE_NAME_HEAD = "file_name_head";
    private static final int REQUEST_PICK = 1;
    private static final int MAX_SIDE = 640;

    private ImageView headImage;

    public static void start(Context context, String file_name_head) {
        Intent intent = new Intent(context, MyHeadActivity.class);
        intent.putExtra(EXTRA_FILE_NAME_HEAD, file_name_head);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("个人头像");
        LayoutInflater.from(this).inflate(R.layout.activity_my_head, contentView);
        headImage = findViewById(R.id.iv_head);
        ImageUtils.loadImage(getIntent().getStringExtra(EXTRA_FILE_NAME_HEAD), headImage, R.mipmap.ic_head_big);
        findViewById(R.id.btn_change).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String path = ImageUtils.getPath(this, data.getData());
        File jpeg = path == null ? null : scaleToJpeg(path);
        if (jpeg == null) {
            showToast("无法读取图片");
            return;
        }
        upload(jpeg);
    }

    private File scaleToJpeg(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > MAX_SIDE) {
            float scale = (float) MAX_SIDE / side;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        File file = new File(getCacheDir(), "head_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    private void upload(final File jpeg) {
        UserModel user = UserModel.getUserModel();
        if (user == null) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(jpeg)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } catch (IOException e) {
            showToast("无法读取图片");
            return;
        }
        UploadHeadReq req = new UploadHeadReq();
        req.user_id = user.userId;
        req.fileName = jpeg.getName();
        req.remark = " ";
        req.fileBase64Str = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        showLoading();
        ApiClient.getInstance().postRequest("imuser/uploadHead", req, false, new ResultCallback() {
            @Override
            public void onFlagResult(String path, String json, boolean isCache) {
                hideLoading();
                ImageUtils.loadImage(jpeg.getAbsolutePath(), headImage, R.mipmap.ic_head_big);
                showToast("头像已更新");
                AppPrefs.getInstance().postRefreshEvent();
            }

            @Override
            public void onStringResult(String path, String message, String code) {
                hideLoading();
                showToast(message);
            }
        });
    }
}
