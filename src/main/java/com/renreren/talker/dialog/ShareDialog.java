/*
 * Bottom-sheet share dialog showing a title and six share icons in a four-column grid. The icon's
 * position picks the target. Positions 0 to 4 map to social platforms through the social SDK's
 * ShareAction, and position 5 goes to the system share chooser. What is shared depends on whether
 * a bitmap was given: with none, a download web page or a text link is sent, and with one, the
 * image is sent.
 */
package com.renreren.talker.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.renreren.talker.R;
import com.renreren.talker.adapter.ShareAdapter;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享窗口
 */
public class ShareDialog extends BottomSheetDialog {
    public ShareAdapter adapter; // 适配器
    private String shareText; // 标题文本
    private Bitmap shareBitmap; // 分享图片
    private Context context;

    public ShareDialog(Context context, String text, Bitmap bitmap) {
        super(context);
        this.context = context;
        this.shareText = text;
        this.shareBitmap = bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        // The width is set to the display width, and the height still fills the screen for the
        // bottom-sheet container.
        getWindow().setLayout(getWindow().getWindowManager().getDefaultDisplay().getWidth(),
                ViewGroup.LayoutParams.MATCH_PARENT);

        TextView textView = findViewById(R.id.tv_title);
        textView.setText(shareText);

        RecyclerView recyclerView = findViewById(R.id.rv_share);

        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));


        // The icon order has to match the switch below: 0 WeChat, 1 moments, 2 Alipay, 3 QQ, 4
        // SMS, 5 link.
        List<Integer> menuList = new ArrayList<>();
        menuList.add(R.mipmap.ic_share_wechat);
        menuList.add(R.mipmap.ic_share_circle);
        menuList.add(R.mipmap.ic_share_ali);
        menuList.add(R.mipmap.ic_share_qq);
        menuList.add(R.mipmap.ic_share_msg);
        menuList.add(R.mipmap.ic_share_link);
        adapter = new ShareAdapter(context, menuList);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                UMImage image;
                // The dialog's context has to be an Activity, because it is cast on every click.
                ShareAction shareAction = new ShareAction((Activity) context);
                // Position 5 sets no platform here, because it is handled through the system
                // chooser below.
                switch (position) {
                    case 0:
                        shareAction.setPlatform(SHARE_MEDIA.WEIXIN);
                        break;
                    case 1:
                        shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
                        break;
                    case 2:
                        shareAction.setPlatform(SHARE_MEDIA.ALIPAY);
                        break;
                    case 3:
                        shareAction.setPlatform(SHARE_MEDIA.QQ);
                        break;
                    case 4:
                        shareAction.setPlatform(SHARE_MEDIA.SMS);
                        break;
                }
                // With no bitmap, position 5 sends plain text through the chooser, and the other
                // positions share a web card with the app icon as thumbnail.
                if (shareBitmap == null) {
                    if (position == 5) {
                        Intent textIntent = new Intent();
                        textIntent.setAction(Intent.ACTION_SEND);
                        textIntent.setType("text/plain");
                        textIntent.putExtra(Intent.EXTRA_TEXT, "快来加入嗒嗒对讲，下载地址：https://app.example/download");
                        Intent share = Intent.createChooser(textIntent, "分享链接");
                        ((Activity) context).startActivity(share);
                    } else {
                        image = new UMImage(context, R.mipmap.ic_launcher);
                        UMWeb web = new UMWeb("https://app.example/download");
                        web.setTitle("嗒嗒对讲");
                        web.setThumb(image);
                        web.setDescription("快来加入嗒嗒对讲");
                        // The SMS description repeats the download address in its text.
                        if (position == 4) {
                            web.setDescription("快来加入嗒嗒对讲，下载地址：https://app.example/download");
                        }
                        shareAction.withMedia(web).share();
                    }
                } else if (position == 5) {
                    // The bitmap is first written to the media store so that other apps can read
                    // it through a content uri. When the store keeps nothing, a toast says so and
                    // nothing is shared.
                    String imageUrl = MediaStore.Images.Media.insertImage(context.getContentResolver(), shareBitmap, null, null);
                    if (imageUrl == null) {
                        Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Uri imageUri = Uri.parse(imageUrl);
                    Intent share_intent = new Intent();
                    share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
                    share_intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    share_intent.setType("image/*");//设置分享内容的类型
                    share_intent = Intent.createChooser(share_intent, "分享链接");
                    ((Activity) context).startActivity(share_intent);
                } else {
                    // With a bitmap, positions 0 to 4 send the image with a fixed caption to the
                    // platform chosen above.
                    image = new UMImage(context, shareBitmap);
                    shareAction.withText("用嗒嗒对讲APP扫码加我好友")
                            .withMedia(image)
                            .share();
                }
            }
        });
        Button cancelBtn = findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes without sharing.
                dismiss();
            }
        });
    }
}
