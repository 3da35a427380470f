/*
 * Shows one audio-call participant as a head image, a name label and a volume bar, all inflated
 * from a single layout resource into this view.
 */
package com.renreren.talker.helper.audiolayout;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renreren.talker.R;

public class AudioCallUserView extends RelativeLayout {

    private ImageView headImage;
    private TextView nameText;
    private ProgressBar volumeBar;
    private String userId;

    public AudioCallUserView(Context context) {
        this(context, null);
    }

    /**
     * Inflates the layout with this view as root before looking up the children, so the three
     * fields are set once construction ends and every setter below can be called at once.
     */
    public AudioCallUserView(Context context, AttributeSet attr) {
        super(context, attr);
        inflate(context, R.layout.item_audiocall_user_layout, this);
        initViews();
    }

    private void initViews() {
        headImage = findViewById(R.id.img_head);
        nameText = findViewById(R.id.tv_name);
        volumeBar = findViewById(R.id.pb_audio);
    }

    /**
     * Passes the value straight to the bar with no scaling; ProgressBar itself clamps values
     * outside its range.
     */
    public void setAudioVolume(int rawVolume) {
        volumeBar.setProgress(rawVolume);
    }

    /**
     * The id is both stored and shown as the name text.
     */
    public void setUserId(String userId) {
        this.userId = userId;
        nameText.setText(this.userId);
    }

    public void setBitmap(Bitmap bitmap){
        headImage.setImageBitmap(bitmap);
    }
}
