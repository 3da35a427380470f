// Stand-in for the TUIKit chat UI module: called members only.
package com.tencent.qcloud.tim.uikit.modules.message;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMImage;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMImageType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;
import com.tencent.imsdk.TIMVideoElem;
import com.tencent.qcloud.tim.uikit.utils.TUIKitConstants;

import java.io.File;

public class MessageInfoUtil {
    private static final int STATUS_SENDING = 1;
    private static final int STATUS_SENT = 2;
    private static final int STATUS_FAILED = 3;

    public static MessageInfo buildCustomMessage(String data) {
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(data.getBytes());
        TIMMessage message = new TIMMessage();
        message.addElement(elem);
        MessageInfo info = new MessageInfo();
        info.timMessage = message;
        info.element = elem;
        info.self = true;
        info.status = STATUS_SENDING;
        return info;
    }

    public static MessageInfo ele2MessageInfo(TIMMessage message, boolean isGroup) {
        MessageInfo info = new MessageInfo();
        info.timMessage = message;
        info.element = message.getElement(0);
        info.self = message.isSelf();
        info.status = message.status() == TIMMessageStatus.Sending ? STATUS_SENDING
                : message.status() == TIMMessageStatus.SendFail ? STATUS_FAILED : STATUS_SENT;
        if (info.element instanceof TIMImageElem) {
            for (TIMImage image : ((TIMImageElem) info.element).getImageList()) {
                if (image.getType() == TIMImageType.Thumb) {
                    // Only a thumbnail already on disk is used and nothing is downloaded, so
                    // dataPath stays null when it is missing, unlike TUIKit, which starts a
                    // download of the thumbnail.
                    info.dataPath = existing(TUIKitConstants.IMAGE_DOWNLOAD_DIR + image.getUuid());
                    break;
                }
            }
        } else if (info.element instanceof TIMVideoElem) {
            TIMVideoElem video = (TIMVideoElem) info.element;
            info.dataPath = existing(TUIKitConstants.IMAGE_DOWNLOAD_DIR + video.getSnapshotInfo().getUuid());
            String videoPath = TextUtils.isEmpty(video.getVideoPath())
                    ? TUIKitConstants.VIDEO_DOWNLOAD_DIR + video.getVideoInfo().getUuid() : video.getVideoPath();
            info.dataUri = Uri.fromFile(new File(videoPath));
        }
        if (info.dataPath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(info.dataPath, options);
            info.imgWidth = Math.max(0, options.outWidth);
            info.imgHeight = Math.max(0, options.outHeight);
        }
        return info;
    }

    private static String existing(String path) {
        return new File(path).isFile() ? path : null;
    }
}
