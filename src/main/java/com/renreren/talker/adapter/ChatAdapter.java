/*
 * Binds chat messages to rows of a multi-type list: text, voice, image, video and custom call
 * notices, each with a sent and a received layout. convert hands every row to convertMessage,
 * which sets the time header, the send state or sender name, the avatar and the read mark, then
 * switches on the view type to fill in the content. Image and video rows are turned into
 * MessageInfo objects and bound by helpers that download thumbnails or snapshots in the background
 * and draw them only if the view still shows that message. One clickLocked flag, shared by image
 * clicks, video clicks and video downloads, blocks repeat opens until it is released. Long clicks
 * on image and video rows open a popup to view or play, or to delete, the message.
 */
package com.renreren.talker.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renreren.talker.R;
import com.renreren.talker.activity.message.PersonDetailActivity;
import com.renreren.talker.base.ActivityStack;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.item.MessageItem;
import com.renreren.talker.helper.CustomMessage;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.DateFormatter;
import com.renreren.talker.util.ImageUtils;
import com.renreren.talker.util.JsonUtils;
import com.renreren.talker.util.StringUtils;
import com.luck.picture.lib.PictureSelector;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMImage;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMImageType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;
import com.tencent.imsdk.TIMSoundElem;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMVideo;
import com.tencent.imsdk.TIMVideoElem;
import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.component.photoview.PhotoViewActivity;
import com.tencent.qcloud.tim.uikit.component.picture.imageEngine.impl.GlideEngine;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfoUtil;
import com.tencent.qcloud.tim.uikit.utils.DateTimeUtil;
import com.tencent.qcloud.tim.uikit.utils.TUIKitConstants;
import com.tencent.qcloud.tim.uikit.utils.ToastUtil;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import me.kareluo.ui.OptionMenu;
import me.kareluo.ui.OptionMenuView;
import me.kareluo.ui.PopupMenuView;

/**
 * 聊天适配器
 */
public class ChatAdapter extends BaseMultiItemQuickAdapter<MessageItem, BaseViewHolder> {
    /**
     * Used as the host context for the long-click popup menus.
     */
    private Context context;
    /**
     * Shared gate for opening images and videos. acquireClick and the video click set it, and it
     * is cleared 200 ms later, or at once when a video download fails.
     */
    private boolean clickLocked = false;
    /**
     * Passed to MessageInfoUtil.ele2MessageInfo when image and video rows are converted, so it
     * takes effect on the next bind.
     */
    private boolean showRead;

    public ChatAdapter(Context context, List<MessageItem> datas) {
        super(datas);
        this.context = context;
        // MessageItem.getItemType must return one of these ten codes. convertMessage and
        // setItemLongClickMenu branch on the same numbers: odd codes up to 7 and code 9 are sent
        // layouts, and even codes up to 8 and code 10 are received layouts.
        addItemType(1, R.layout.item_text_send);
        addItemType(3, R.layout.item_text_receive);
        addItemType(9, R.layout.item_custom_send);
        addItemType(10, R.layout.item_custom_receive);
        addItemType(2, R.layout.item_voice_send);
        addItemType(4, R.layout.item_voice_receive);
        addItemType(5, R.layout.item_image_send);
        addItemType(6, R.layout.item_image_receive);
        addItemType(7, R.layout.item_vedio_send);
        addItemType(8, R.layout.item_vedio_receive);
    }

    public void setShowRead(boolean showRead) {
        this.showRead = showRead;
    }

    /**
     * Every row goes through convertMessage, which subclasses can override.
     */
    @Override
    protected void convert(BaseViewHolder baseViewHolder, MessageItem messageItem) {
        convertMessage(baseViewHolder, messageItem);
    }

    /**
     * Bubble width grows with duration: 170 + duration * 200 / 60, so a 30 s clip gives 170 + 6000
     * / 60 = 270. It is capped at half of the screen width, then scaled by screen width / design
     * width with integer division.
     */
    private void setVoiceBubbleWidth(int duration, View bubble) {
        duration = 170 + duration * 200 / 60;
        int maxWidth = AutoLayoutConifg.getInstance().getScreenWidth()/2;
        if (duration > maxWidth) {
            duration = maxWidth;
        }
        // Continuing the example in the comment above with a 1080 px screen and a 750 design
        // width: 270 stays under the 540 cap and becomes 1080 * 270 / 750 = 388. The cast below
        // needs the bubble's parent to be an AutoLinearLayout.
        duration = AutoLayoutConifg.getInstance().getScreenWidth()*duration/AutoLayoutConifg.getInstance().getDesignWidth();
        AutoLinearLayout.LayoutParams params = (AutoLinearLayout.LayoutParams)bubble.getLayoutParams();
        params.width = duration;
        bubble.setLayoutParams(params);
    }

    /**
     * Fills the name and avatar from whatever getUserInfo returns now. When it returns null,
     * nothing is bound. A later onFlagResult redraws every row, which runs this again for each
     * one.
     */
    private void bindUserInfo(BaseViewHolder holder, String userId){
        UserInfo info = ApiClient.getInstance().getUserInfo(userId, new ResultCallback() {
            @Override
            public void onStringResult(String userId, String name, String error) {

            }

            @Override
            public void onFlagResult(String userId, String name, boolean flag) {
                notifyDataSetChanged();
            }
        });
        if(info != null){
            TextView name = holder.getView(R.id.tv_name);
            // tv_name is looked up with a null check, so layouts that have no name view still
            // bind.
            if(name != null){
                name.setText(info.user_name);
            }
            ImageView head = holder.getView(R.id.iv_head);
            ImageUtils.loadHeadImage(info.file_name_head, head);
        }
    }

    /**
     * In BaseViewHolder, setGone(id, true) makes a view VISIBLE and false makes it GONE. Most
     * branches below read in that sense.
     */
    protected void convertMessage(BaseViewHolder baseViewHolder, final MessageItem item) {
        int pos = baseViewHolder.getAdapterPosition();
        // The time header shows for the first row and whenever a message is at least 300 s after
        // the previous one. Timestamps are in seconds, hence the * 1000 for Date. With the
        // previous message at 1000, a message at 1299 hides the header and one at 1300 shows it.
        if (pos > 0) {
            TIMMessage preMess = getData().get(pos - 1).message;
            if (item.message.timestamp() - preMess.timestamp() >= 300) {
                baseViewHolder.setGone(R.id.v_margin, false);
                baseViewHolder.setGone(R.id.tv_time, true);
                baseViewHolder.setText(R.id.tv_time, DateFormatter.formatTime(new Date(item.message.timestamp() * 1000)));
            } else {
                baseViewHolder.setGone(R.id.v_margin, true);
                baseViewHolder.setGone(R.id.tv_time, false);
                baseViewHolder.setText(R.id.tv_time, "");
            }
        } else {
            baseViewHolder.setGone(R.id.v_margin, false);
            baseViewHolder.setGone(R.id.tv_time, true);
            baseViewHolder.setText(R.id.tv_time, DateFormatter.formatTime(new Date(item.message.timestamp() * 1000)));
        }
        if (item.message.isSelf()) {
            // Sent rows show the spinner while sending, the error icon after a failure, and
            // neither once sent.
            if (item.message.status() == TIMMessageStatus.Sending) {
                baseViewHolder.setGone(R.id.pb_send, true);
                baseViewHolder.setGone(R.id.iv_error, false);
            } else if (item.message.status() == TIMMessageStatus.SendFail) {
                baseViewHolder.setGone(R.id.pb_send, false);
                baseViewHolder.setGone(R.id.iv_error, true);
            } else {
                baseViewHolder.setGone(R.id.pb_send, false);
                baseViewHolder.setGone(R.id.iv_error, false);
            }
            bindUserInfo(baseViewHolder, UserModel.getUserModel().userId);
            ImageView head = baseViewHolder.getView(R.id.iv_head);
            head.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Routes taps on the error icon to the adapter's child-click listener, which the host
            // registers.
            baseViewHolder.addOnClickListener(R.id.iv_error);
        } else {
            // In group chats the name is shown and the profile comes from the sender's group
            // member profile. In one-to-one chats the name is hidden.
            if (item.message.getConversation().getType() == TIMConversationType.Group) {
                baseViewHolder.setGone(R.id.tv_name, true);
                bindUserInfo(baseViewHolder, item.message.getSenderGroupMemberProfile().getUser());
            } else {
                baseViewHolder.setGone(R.id.tv_name, false);
                bindUserInfo(baseViewHolder, item.message.getSender());
            }
            ImageView head = baseViewHolder.getView(R.id.iv_head);
            head.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the profile of the message's sender, using the item captured at this
                    // bind.
                    PersonDetailActivity.start(mContext, item.message.getSender());
                }
            });
        }
        if (baseViewHolder.getItemViewType() == 2) {
            final ImageView record = baseViewHolder.getView(R.id.iv_voice);
            // item.selected switches the voice icon to its animation drawable. start() is posted
            // so it runs after the view has handled the new background, and it is skipped if the
            // animation is already running.
            if (item.selected){
                record.setBackgroundResource(R.drawable.voice_send_animation);
                final AnimationDrawable send = (AnimationDrawable) record.getBackground();
                if(!send.isRunning()) {
                    record.post(new Runnable() {
                        @Override
                        public void run() {
                            send.start();
                        }
                    });
                }
            }
            else{
                record.setBackgroundResource(R.mipmap.chat_send_voice1);
            }
        } else if (baseViewHolder.getItemViewType() == 4){
            final ImageView record = baseViewHolder.getView(R.id.iv_voice);
            if (item.selected){
                record.setBackgroundResource(R.drawable.voice_receive_animation);
                final AnimationDrawable send = (AnimationDrawable) record.getBackground();
                if(!send.isRunning()) {
                    record.post(new Runnable() {
                        @Override
                        public void run() {
                            send.start();
                        }
                    });
                }
            }
            else{
                record.setBackgroundResource(R.mipmap.chat_receive_voice1);
            }
            // A custom int of 0 means the message has not been opened yet, so the read mark shows.
            // playVideo and previewImage set it to 1, and the next bind hides the mark.
            if (item.message.getCustomInt() == 0){
                baseViewHolder.setGone(R.id.tv_read_mark, true);
            }
            else{
                baseViewHolder.setGone(R.id.tv_read_mark, false);
            }
        }
        else if (baseViewHolder.getItemViewType() == 6 ||
                baseViewHolder.getItemViewType() == 8){
            if (item.message.getCustomInt() == 0){
                baseViewHolder.setGone(R.id.tv_read_mark, true);
            }
            else{
                baseViewHolder.setGone(R.id.tv_read_mark, false);
            }
        }

        switch (baseViewHolder.getItemViewType()) {
            case 2:
            case 4:
                {
                    // The voice row expects its first element to be a sound element. Its duration
                    // in seconds sets both the bubble width and the label, for example 12".
                    TIMSoundElem elem = (TIMSoundElem) item.message.getElement(0);
                    AutoRelativeLayout bubble = baseViewHolder.getView(R.id.arl_voice);
                    setVoiceBubbleWidth((int)elem.getDuration(), bubble);
                    baseViewHolder.setText(R.id.tv_duration, elem.getDuration() + "\"");
                    // A non-empty item.text is shown under the voice bubble. Otherwise that text
                    // view is hidden.
                    if(item.text != null && item.text.length() > 0){
                        baseViewHolder.setGone(R.id.tv_content, true);
                        baseViewHolder.setText(R.id.tv_content, item.text);
                    }
                    else{
                        baseViewHolder.setGone(R.id.tv_content, false);
                    }
                    // Long clicks and clicks on the bubble go to the adapter's child listeners,
                    // which the host handles, for example to play the clip.
                    baseViewHolder.addOnLongClickListener(R.id.arl_voice);
                    baseViewHolder.addOnClickListener(R.id.arl_voice);
                }
                break;
            case 1:
            case 3:
                {
                    baseViewHolder.setText(R.id.tv_content, ((TIMTextElem) item.message.getElement(0)).getText());
                    baseViewHolder.addOnLongClickListener(R.id.tv_content);
                    baseViewHolder.addOnClickListener(R.id.tv_content);
                }
                break;
            case 5:
            case 6:
                {
                    ImageView contentImage = (ImageView) baseViewHolder.getView(R.id.content_image_iv);
                    ImageView videoPlay = baseViewHolder.getView(R.id.video_play_btn);
                    TextView videoDuration = baseViewHolder.getView(R.id.video_duration_tv);
                    // The adapter position is passed on so the click and long-click handlers can
                    // refresh or look up this row later.
                    bindImageMessage(MessageInfoUtil.ele2MessageInfo(item.message, showRead), contentImage, videoPlay, videoDuration, pos);
                }
                break;
            case 7:
            case 8:
                {
                    ImageView thumb = baseViewHolder.getView(R.id.content_image_iv);
                    ImageView videoPlay = baseViewHolder.getView(R.id.video_play_btn);
                    TextView videoDuration = baseViewHolder.getView(R.id.video_duration_tv);
                    ProgressBar progress = baseViewHolder.getView(R.id.pb_send);
                    ImageView error = baseViewHolder.getView(R.id.iv_error);
                    // Video rows also pass the spinner and error views, which bindVideoMessage
                    // drives from the download and send state.
                    bindVideoMessage(MessageInfoUtil.ele2MessageInfo(item.message, showRead), thumb, videoPlay, videoDuration, pos, progress, error);
                }
                break;
            case 9:
            case 10:
                // The first element is read as a custom element, and its JSON becomes a bracketed
                // call label.
                baseViewHolder.setText(R.id.tv_content, getCustomMessageText((TIMCustomElem) item.message.getElement(0)));
                baseViewHolder.addOnLongClickListener(R.id.tv_content);
                baseViewHolder.addOnClickListener(R.id.tv_content);
                break;
        }
    }

    /**
     * The element's bytes are decoded with the platform default charset and parsed as a
     * CustomMessage. A parse error or a null result gives an empty string instead of a label.
     */
    public static String getCustomMessageText(TIMCustomElem elem) {
        CustomMessage message = null;
        try {
            message = JsonUtils.fromJson(new String(elem.getData()), CustomMessage.class);
        } catch (Exception e) {
        }
        if (message == null) {
            return "";
        }
        String text;
        // Action codes 0 to 6 map to fixed labels. Code 5 adds the call length formatted by
        // DateTimeUtil.formatSeconds, and any other code gets a generic unknown label.
        switch (message.action) {
            case 0:
                text = "[请求通话]";
                break;
            case 1:
                text = "[取消通话]";
                break;
            case 2:
                text = "[拒绝通话]";
                break;
            case 3:
                text = "[无应答]";
                break;
            case 4:
                text = "[开始通话]";
                break;
            case 5:
                text = "[结束通话，通话时长：" + DateTimeUtil.formatSeconds(message.duration) + "]";
                break;
            case 6:
                text = "[正在通话中]";
                break;
            default:
                text = "[未识别通话指令]";
                break;
        }
        return text;
    }

    private void bindImageMessage(final MessageInfo messageInfo, final ImageView imageView, ImageView playBtn, TextView tvDuration,  final int position) {
        TIMImageElem elem;
        ImageView pic = imageView;
        // The size and padding are set before the element type check, so even a non-image element
        // leaves the view sized and padded.
        pic.setLayoutParams(resizeImageParams(pic.getLayoutParams(), messageInfo));
        setBubblePadding(pic);
        // The image and video layouts share these views, so they are hidden here and shown again
        // by bindVideoMessage.
        playBtn.setVisibility(View.GONE);
        tvDuration.setVisibility(View.GONE);
        final TIMElem timElem = messageInfo.getElement();
        if (!(timElem instanceof TIMImageElem)) {
            return;
        }
        // The view is recycled for other messages; a download fills it only while it shows this one.
        imageView.setTag(R.id.content_image_iv, messageInfo.getTIMMessage());
        elem = (TIMImageElem) timElem;
        final List<TIMImage> imgList = elem.getImageList();
        // With no local path yet, only the first entry of type Thumb is downloaded into the
        // download directory under its uuid. On success the path is stored on the MessageInfo, so
        // the next bind loads it directly.
        if (TextUtils.isEmpty(messageInfo.getDataPath())){
            for (int i = 0; i < imgList.size(); i++) {
                final TIMImage timImage = imgList.get(i);
                if (timImage.getType() == TIMImageType.Thumb) { // 小图
                    final String path = TUIKitConstants.IMAGE_DOWNLOAD_DIR + timImage.getUuid();
                    timImage.getImage(path, new TIMCallBack() {
                        @Override
                        public void onError(int code, String desc) {
                        }

                        @Override
                        public void onSuccess() {
                            messageInfo.setDataPath(path);
                            if (imageView.getTag(R.id.content_image_iv) == messageInfo.getTIMMessage()) {
                                GlideEngine.loadCornerImage(imageView, messageInfo.getDataPath(), null, 10);
                            }
                        }
                    });
                    break;
                }
            }
        }
        else{
            GlideEngine.loadCornerImage(imageView, messageInfo.getDataPath(), null, 10);
        }
        // acquireClick takes the shared lock for 200 ms. If the thumbnail has not arrived yet, it
        // is fetched first and the preview opens from its success callback.
        imageView.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     if (!acquireClick(position)){
                         return;
                     }
                     if (messageInfo.getDataPath() == null) {
                         for (int i = 0; i < imgList.size(); i++) {
                             final TIMImage timImage = imgList.get(i);
                             if (timImage.getType() == TIMImageType.Thumb) { // 小图
                                 final String path = TUIKitConstants.IMAGE_DOWNLOAD_DIR + timImage.getUuid();
                                 timImage.getImage(path, new TIMCallBack() {
                                     @Override
                                     public void onError(int code, String desc) {
                                     }

                                     @Override
                                     public void onSuccess() {
                                         messageInfo.setDataPath(path);
                                         previewImage(messageInfo);
                                     }
                                 });
                                 break;
                             }
                         }
                     } else {
                         previewImage(messageInfo);
                     }
                 }
             }

        );
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        // Installs the popup long-click handler on the same view, replacing the listener set just
        // above.
        setItemLongClickMenu(imageView, position, messageInfo, null, null);
    }

    /**
     * Like bindImageMessage, but it shows the play button and duration, draws the snapshot image,
     * and maps the message status to the spinner and error icon.
     */
    private void bindVideoMessage(final MessageInfo messageInfo, ImageView imageView, ImageView playBtn, TextView tvDuration, final int position, ProgressBar progress, ImageView stateImage) {
        TIMElem timElem;
        ImageView pic = imageView;
        pic.setLayoutParams(resizeImageParams(pic.getLayoutParams(), messageInfo));
        setBubblePadding(pic);
        playBtn.setVisibility(View.VISIBLE);
        tvDuration.setVisibility(View.VISIBLE);
        timElem = messageInfo.getElement();
        if (!(timElem instanceof TIMVideoElem)) {
            return;
        }
        TIMVideoElem elem = (TIMVideoElem) timElem;
        final TIMVideo timVideo = elem.getVideoInfo();
        // The tag ties the view to this message so the async snapshot callback draws only into a
        // view still bound to it.
        imageView.setTag(R.id.content_image_iv, messageInfo.getTIMMessage());
        if (!TextUtils.isEmpty(messageInfo.getDataPath())) {
            GlideEngine.loadCornerImage(imageView, messageInfo.getDataPath(), null, 10);
        } else{
            final String snapshotPath = TUIKitConstants.IMAGE_DOWNLOAD_DIR + elem.getSnapshotInfo().getUuid();
            elem.getSnapshotInfo().getImage(snapshotPath, new TIMCallBack() {
                @Override
                public void onError(int code, String desc) {
                }

                @Override
                public void onSuccess() {
                    messageInfo.setDataPath(snapshotPath);
                    if (imageView.getTag(R.id.content_image_iv) == messageInfo.getTIMMessage()) {
                        GlideEngine.loadCornerImage(imageView, messageInfo.getDataPath(), null, 10);
                    }
                }
            });
        }
        // Seconds are printed after "00:" with a leading zero below 10: 7 gives 00:07 and 42 gives
        // 00:42.
        String duration = "00:" + timVideo.getDuaration();
        if (timVideo.getDuaration() < 10) {
            duration = "00:0" + timVideo.getDuaration();
        }
        tvDuration.setText(duration);
        final String videoPath = TUIKitConstants.VIDEO_DOWNLOAD_DIR +  timVideo.getUuid();
        File file = new File(videoPath);
        // Status 2 hides both indicators. Status 1 with the file already on disk shows the
        // spinner, and status 3 shows the error icon. Any other status leaves both views as the
        // recycled row last had them.
        if (messageInfo.getStatus() == 2) {
            stateImage.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
        } else if (file.exists() && messageInfo.getStatus() == 1){
            stateImage.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        } else if (messageInfo.getStatus() == 3){
            stateImage.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler checks clickLocked directly instead of using acquireClick. The lock
                // stays held until playback is scheduled, or until the download callback releases
                // it.
                if (clickLocked){
                    return;
                }
                clickLocked = true;
                final File file = new File(videoPath);
                Uri dataUri = messageInfo.getDataUri();
                String path = null;
                boolean isSelfSend = false;
                // A data URI path matching one of these patterns, such as .../DCIM/Camera/a.mp4 or
                // .../video_20240101_x.mp4, counts as a local file. For sent messages that skips
                // the download.
                if (dataUri != null){
                     path = dataUri.getPath();
                     Pattern p1 = Pattern.compile("^.*/video_[0-9]{8}.*$");
                     Pattern p2 = Pattern.compile("^.*/DCIM/.*$");
                     Pattern p3 = Pattern.compile("^.*/media/.*$");
                     isSelfSend = p1.matcher(path).matches() || p2.matcher(path).matches() || p3.matcher(path).matches();
                }
                // The video is downloaded, then played, unless it is already in the download
                // directory or is a local file of a sent message.
                if (!file.exists() && !(isSelfSend && messageInfo.isSelf())){
                    progress.setVisibility(View.VISIBLE);
                    downloadVideo(timVideo, videoPath, messageInfo, true, position, progress, stateImage);
                }
                else{
                    playVideo(messageInfo, progress, stateImage);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clickLocked = false;
                        }
                    }, 200);
                }
            }
        });
        setItemLongClickMenu(imageView, position, messageInfo, progress, stateImage);
    }

    /**
     * On failure it shows a toast, sets status 6, shows the error icon and releases the click lock
     * at once. On success it refreshes the row, plays when asked, and releases the lock 200 ms
     * later.
     */
    private void downloadVideo(TIMVideo timVideo, final String videoPath, final MessageInfo messageInfo, final boolean playWhenSuccess, final int position, final ProgressBar progressBar, final ImageView stateImage) {
        timVideo.getVideo(videoPath, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                ToastUtil.toastLongMessage("下载视频失败:" + code + "=" + desc);
                messageInfo.setStatus(6);
                progressBar.setVisibility(View.GONE);
                stateImage.setVisibility(View.VISIBLE);
                // Redraws the row at the position captured when it was bound.
                notifyItemChanged(position);
                clickLocked = false;
            }

            @Override
            public void onSuccess() {
                notifyItemChanged(position);
                if (playWhenSuccess) {
                    playVideo(messageInfo, progressBar, stateImage);
                }
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clickLocked = false;
                    }
                }, 200);
            }
        });
    }

    private void playVideo(MessageInfo messageInfo, ProgressBar progressBar, ImageView stateImage) {
        // Marks the message as opened so the read mark hides on the next bind.
        messageInfo.getTIMMessage().setCustomInt(1);
        stateImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        // Expects a non-null data URI. Its path is used unless the video element has its own
        // non-empty local path, which then takes priority.
        String path = messageInfo.getDataUri().getPath();
        TIMVideoElem timVideoElem = (TIMVideoElem)messageInfo.getElement();
        if (!StringUtils.isEmpty(timVideoElem.getVideoPath())){
            path = timVideoElem.getVideoPath();
        }
        // The player is launched from the activity on top of ActivityStack, not from the adapter's
        // context.
        PictureSelector.create(ActivityStack.currentActivity()).externalPictureVideo(path);
    }

    private void previewImage(MessageInfo messageInfo) {
        TIMElem timElem = messageInfo.getElement();
        if (!(timElem instanceof TIMImageElem)) {
            return;
        }
        TIMImageElem elem = (TIMImageElem) timElem;
        List<TIMImage> imgList = elem.getImageList();
        // The first Original entry is handed to the viewer through a static field of
        // PhotoViewActivity. If none exists, the field keeps its previous value.
        for (int i = 0; i < imgList.size(); i++) {
            TIMImage timImage = imgList.get(i);
            if (timImage.getType() == TIMImageType.Original) { // 原图
                PhotoViewActivity.mCurrentOriginalImage = timImage;
                break;
            }
        }

        messageInfo.getTIMMessage().setCustomInt(1);

        Intent intent = new Intent(TUIKit.getAppContext(), PhotoViewActivity.class);
        // The application context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("image_data", messageInfo.getDataPath());
        intent.putExtra("self_message", messageInfo.isSelf());
        TUIKit.getAppContext().startActivity(intent);
    }

    private ViewGroup.LayoutParams resizeImageParams(ViewGroup.LayoutParams lp, MessageInfo info) {
        // A zero width or height leaves the params as they are, which also avoids dividing by zero
        // below.
        if (info.getImgWidth() == 0 || info.getImgHeight() == 0) {
            return lp;
        }
        // The longer side becomes 540 px and the other keeps the aspect ratio with integer
        // division: 1080x720 gives 540x360, and 600x900 gives 360x540.
        if (info.getImgWidth() > info.getImgHeight()) {
            lp.width = 540;
            lp.height = info.getImgHeight() * 540 / info.getImgWidth();
        } else {
            lp.width = info.getImgWidth() * 540 / info.getImgHeight();
            lp.height = 540;
        }
        return lp;
    }

    private void setBubblePadding(View view) {
        // The grandparent of the image view gets the bubble padding, 17 px on the left and 13 px
        // on the right. That grandparent must be a ViewGroup.
        ViewGroup parentView = (ViewGroup) view.getParent().getParent();
        parentView.setPadding(17, 0, 13, 0);
    }

    /**
     * The first caller takes the lock and gets true, and later callers get false until it is
     * released. The release, 200 ms later on the main thread, also redraws the row so a read-mark
     * change shows.
     */
    private boolean acquireClick(final int position){
        if (clickLocked){
            return false;
        }
        clickLocked = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clickLocked = false;
                notifyItemChanged(position);
            }
        }, 200);
        return true;
    }

    private void setItemLongClickMenu(final View targetView, final int position, final MessageInfo messageInfo, final ProgressBar progressBar, final ImageView imageView){
        targetView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // position was captured at bind time, so the type and item are read from the list
                // as it is now at that index.
                int type = getItemViewType(position);
                final MessageItem item = getItem(position);
                // Video rows get Play and Delete. Play runs only when a progress bar was passed,
                // which bindVideoMessage always does.
                if (type == 7 || type == 8) {
                    PopupMenuView mPopmenu = new PopupMenuView(context);
                    List<OptionMenu> list = new ArrayList<>();
                    OptionMenu info = new OptionMenu("播放");
                    list.add(info);
                    info = new OptionMenu("删除");
                    list.add(info);
                    mPopmenu.setMenuItems(list);
                    mPopmenu.setOnMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
                        @Override
                        public boolean onOptionMenuClick(int index, OptionMenu menuItem) {
                            if (index == 0){
                                //播放
                                if (progressBar != null){
                                    playVideo(messageInfo, progressBar, imageView);
                                }
                            }
                            else if (index == 1){
                                //删除
                                item.message.remove();
                                getData().remove(item);
                                notifyDataSetChanged();
                            }
                            return true;
                        }
                    });
                    mPopmenu.show(targetView);

                }
                else if (type == 5 || type == 6){
                    PopupMenuView mPopmenu = new PopupMenuView(context);
                    List<OptionMenu> list = new ArrayList<>();
                    OptionMenu info = new OptionMenu("查看");
                    list.add(info);
                    info = new OptionMenu("删除");
                    list.add(info);
                    mPopmenu.setMenuItems(list);
                    mPopmenu.setOnMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
                        @Override
                        public boolean onOptionMenuClick(int index, OptionMenu menuItem) {
                            if (index == 0){
                                //查看
                                previewImage(messageInfo);
                            }
                            else if (index == 1){
                                //删除
                                item.message.remove();
                                getData().remove(item);
                                notifyDataSetChanged();
                            }
                            return true;
                        }
                    });
                    mPopmenu.show(targetView);
                }
                // A shown menu consumes the long click, so no click follows on release. Types other
                // than 5 to 8 show no menu and leave it unconsumed.
                return type >= 5 && type <= 8;
            }
        });
    }
}
