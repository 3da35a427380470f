/*
 * Shows a captioned QR code for a department passed in the launching intent, and lets the user
 * save it to the gallery or share it. onCreate inflates into the base class's contentView, binds
 * views, then reads the department and builds the bitmap. The bitmap is kept in a field so that
 * saving and sharing use the same image.
 */
package com.renreren.talker.activity.contact;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.model.Department;
import com.renreren.talker.util.IntentHelper;
import com.renreren.talker.util.LogUtils;
import com.renreren.talker.util.QrImageUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.uuzuche.lib_zxing.activity.CaptionedCodeUtils;

public class TableQrCodeActivity extends BaseActivity {

    @BindView(R.id.iv_qr_code)
    ImageView qrImageView;

    private Department department;
    private String qrContent;
    private Bitmap qrBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater.from(this).inflate(R.layout.activity_table_qr_code, contentView, true);
        setToolbarTitle("桌号二维码");
        // Binding has to follow the inflate so iv_qr_code exists, and precede showQrCode, which
        // writes to qrImageView.
        ButterKnife.bind(this);

        // 加载部门
        loadDepartment();

        // 显示二维码
        showQrCode();
    }

    private void loadDepartment(){
        department = IntentHelper.parseExtra(this, Department.class);
        // The QR payload is a fixed address with this department's department_head_id appended as
        // a query parameter.
        qrContent = "https://www.qrhost.example/wechat?department_head_id="+ department.department_head_id;
        LogUtils.log(qrContent);
    }

    private void showQrCode(){
        // createImage is asked for a 430 by 430 image and is also given the icon_qr_middle
        // drawable, decoded at 95 by 95, and department_name.
        qrBitmap = CaptionedCodeUtils.createImage(qrContent, 430, 430,
                QrImageUtils.decodeSampledBitmap(this, R.drawable.icon_qr_middle, 95, 95),
                department.department_name);
        qrImageView.setImageBitmap(qrBitmap);
    }

    @OnClick(R.id.bt_action)
    void saveQrCode(){
        LogUtils.log("save qr code...");
        // The screen closes only after a successful save, and stays open on failure so the user
        // can try again.
        if(QrImageUtils.saveImageToGallery(this, qrBitmap)){
            showToast("保存成功");
            finish();
        }
        else {
            showToast("保存失败");
        }
    }

    void shareToWeixin(){
        // Sharing runs only when UMShareAPI reports the WEIXIN client as installed. Otherwise a
        // toast asks the user to install it.
        if(UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN)){
            ShareAction action = new ShareAction(this);
            action.setPlatform(SHARE_MEDIA.WEIXIN);
            action.withMedia(new UMImage(this, qrBitmap)).share();
        }
        else {
            showToast("请先安装微信");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.head_share, menu);
        // The first item of head_share uses an action view, so the click listener goes on its
        // tv_share child rather than through onOptionsItemSelected.
        menu.getItem(0).getActionView().findViewById(R.id.tv_share).setOnClickListener(this::onShareClick);
        return true;
    }

    private void onShareClick(View v){
        shareToWeixin();
    }
}
