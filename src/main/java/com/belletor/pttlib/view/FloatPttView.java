/*
 * A floating push-to-talk window, attached through WindowManager, whose touches drive the
 * service's press-down and press-up calls. Dragging past a small threshold moves the window and
 * saves its position to preferences. updateMicIcons and updateChannelInfo redraw the button, ring
 * and labels, preferring bitmaps supplied by the service and falling back to bundled drawables.
 * setService must run before any touch, because onTouchEvent calls into service, and setParams
 * must run before any drag, because updateWindowPosition writes into layoutParams.
 */
package com.belletor.pttlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belletor.pttlib.R;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.AppPreferences;

import java.lang.reflect.Field;

/**
 * 浮动小窗口的布局和逻辑
 * 
 */
public class FloatPttView extends LinearLayout {
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	/**
	 * Finger offset inside this view at ACTION_DOWN, used to keep the grabbed point under the
	 * finger while dragging.
	 */
	private float touchX;
	private float touchY;
	/**
	 * Latest screen position of the finger, with the status bar height taken off Y.
	 */
	private float rawX;
	private float rawY;
	/**
	 * Position from the previous touch sample, overwritten on every move, so the drag threshold
	 * applies to each step and does not add up across steps.
	 */
	private float downRawX;
	private float downRawY;
    InterpttService service;
    /**
     * Reset on each press and set once the window has actually moved.
     */
    boolean dragged = false;
    private ImageView pttButton;
    private ImageView pttCircle;
    private TextView talkingUserView;
    private TextView channelStateView;
    private ImageView voiceOnButton;
    private FrameLayout pttFrame;
    Context context = null;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; the delayed press reads it to skip
     * pressing if the finger was lifted first.
     */
    boolean pressing = false;

    /**
     * Static values taken from the inflated layout's parameters, so each newly built view
     * overwrites them; layoutHeight sets the split between immediate and delayed press.
     */
    public static int layoutWidth = 0;
    public static int layoutHeight = 0;

    /**
     * Zero means not read yet; if the lookup fails it stays zero and is tried again on the next
     * call.
     */
    private static int cachedStatusBarHeight = 0;

    /**
     * One-shot 200 ms delay for presses in the lower part of the view; it is not cancelled on
     * release, so onFinish checks pressing instead.
     */
    private CountDownTimer longPressTimer = new CountDownTimer(200, 200) {
        @Override
        public void onTick(long millisUntilFinished) { }

        @Override
        public void onFinish() {
            if(pressing) {
                service.userPressDown();
            }
        }
    };
	
	public FloatPttView(Context context) {
		super(context);
        this.context = context;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Inflates float_window into this view, which the findViewById calls below depend on.
		LayoutInflater.from(context).inflate(R.layout.float_window, this);
        View view = findViewById(R.id.ll_float_layout);
        layoutWidth = view.getLayoutParams().width;
        layoutHeight = view.getLayoutParams().height;
        pttButton = (ImageView)findViewById(R.id.iv_ptt_float);
        pttCircle = (ImageView)findViewById(R.id.iv_ptt_circle_float);
        talkingUserView = (TextView)findViewById(R.id.tv_talking_user_fw);
        channelStateView = (TextView)findViewById(R.id.tv_chan_state_fw);
        pttFrame = (FrameLayout)findViewById(R.id.fl_float_ptt);
        voiceOnButton = (ImageView)findViewById(R.id.iv_float_voice_on);
        voiceOnButton.setOnClickListener(new VoiceToggleListener(this));
	}

	private void updateWindowPosition() {
		// Window origin is the finger position minus the grab offset, e.g. rawX 500 with touchX 40
		// puts the window at x 460.
		layoutParams.x = (int) (rawX - touchX);
		layoutParams.y = (int) (rawY - touchY);
		windowManager.updateViewLayout(this, layoutParams);
        // Saved on every drag step, not only at release, so the last position reached is kept.
        AppPreferences.getInstance(service).setFloatWindowX(layoutParams.x);
        AppPreferences.getInstance(service).setFloatWindowY(layoutParams.y);
        dragged = true;
	}

	// Reads the hidden system dimension once and caches it
	private int getStatusBarHeight() {
        if (cachedStatusBarHeight == 0) {
            try {
                // Reads the internal dimen class by reflection; the field holds a resource id,
                // which getDimensionPixelSize then turns into pixels.
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int temp = (Integer) field.get(obj);
                cachedStatusBarHeight = getResources().getDimensionPixelSize(temp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cachedStatusBarHeight;
	}

    /**
     * 更新 麦克风 状态
     */
    public void updateMicIcons(InterpttService.MicState st) {
        // Not-ready and ready show the released button image; applying, opening SCO and talking
        // show the pressed image, and each state has its own ring image.
        switch (st) {
            case MIC_NOREADY: {
                Bitmap b = service.getFloatPicUpBitmap();
                if(b == null) {
                    pttButton.setImageResource(R.drawable.ic_ptt_up_pttlib);
                } else {
                    pttButton.setImageBitmap(b);
                }
                // For not-ready, the service's ready bitmap is tried before the bundled not-ready
                // drawable.
                b = service.getFloatNoReadyBitmap();
                if(b == null) {
                    b = service.getFloatReadyBitmap();
                    if(b == null) {
                        pttCircle.setImageResource(R.drawable.ic_ptt_circle_noready_pttlib);
                    } else {
                        pttCircle.setImageBitmap(b);
                    }
                } else {
                    pttCircle.setImageBitmap(b);
                }
                break;
            }
            case MIC_READY: {
                Bitmap b = service.getFloatPicUpBitmap();
                if(b == null) {
                    pttButton.setImageResource(R.drawable.ic_ptt_up_pttlib);
                } else {
                    pttButton.setImageBitmap(b);
                }
                b = service.getFloatReadyBitmap();
                if(b == null) {
                    pttCircle.setImageResource(R.drawable.ic_ptt_circle_ready_pttlib);
                } else {
                    pttCircle.setImageBitmap(b);
                }
                break;
            }
            case MIC_APPLYING: {
                Bitmap b = service.getFloatPicDownBitmap();
                if(b == null) {
                    pttButton.setImageResource(R.drawable.ic_ptt_down_pttlib);
                } else {
                    pttButton.setImageBitmap(b);
                }
                b = service.getFloatApplyingBitmap();
                if(b == null) {
                    pttCircle.setImageResource(R.drawable.ic_ptt_circle_applying_pttlib);
                } else {
                    pttCircle.setImageBitmap(b);
                }
                break;
            }
            case MIC_OPENING_SCO: {
                Bitmap b = service.getFloatPicDownBitmap();
                if(b == null) {
                    pttButton.setImageResource(R.drawable.ic_ptt_down_pttlib);
                } else {
                    pttButton.setImageBitmap(b);
                }
                b = service.getFloatOpeningScoBitmap();
                if(b == null) {
                    pttCircle.setImageResource(R.drawable.ic_ptt_circle_opening_sco_pttlib);
                } else {
                    pttCircle.setImageBitmap(b);
                }
                break;
            }
            case MIC_TALKING: {
                Bitmap b = service.getFloatPicDownBitmap();
                if(b == null) {
                    pttButton.setImageResource(R.drawable.ic_ptt_down_pttlib);
                } else {
                    pttButton.setImageBitmap(b);
                }
                b = service.getFloatTalkingBitmap();
                if(b == null) {
                    pttCircle.setImageResource(R.drawable.ic_ptt_circle_talking_pttlib);
                } else {
                    pttCircle.setImageBitmap(b);
                }
                break;
            }
        }
    }

    /**
     * 更新 <br>
     * 连接状态 当前状态<br>
     * 通话状态and正在讲话的人<br>
     */
    public void updateChannelInfo(boolean isOnLine,Channel chan, User curTalkingUser) {
        // Going offline forces the not-ready icons whatever the service's own mic state is, and
        // hides the talking user.
        if (!isOnLine) {
            updateMicIcons(InterpttService.MicState.MIC_NOREADY);
            channelStateView.setText(R.string.offline);
            talkingUserView.setVisibility(View.INVISIBLE);
        } else {
            if (chan != null) {
                // Channel id 0 is shown as the idle label; any other channel shows the service's
                // current channel name, not chan's, or an empty string when names are turned off.
                if (chan.id == 0) {
                    channelStateView.setText(R.string.idle);
                } else {
                    channelStateView.setText(service.isShowChanNameOnFloat() ? service.getCurrentChannel().name : "");
                }
            }
            // Hidden first, then shown only for a non-idle channel with a known talking user; a
            // null chan leaves the channel label unchanged.
            talkingUserView.setVisibility(View.INVISIBLE);
            if (chan != null && chan.id != 0) {
                if (curTalkingUser != null) {
                    talkingUserView.setText(curTalkingUser.nick);
                    talkingUserView.setVisibility(View.VISIBLE);
                }
            }           
        }
    }

    @Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragged = false;
                touchX = motionEvent.getX();
                touchY = motionEvent.getY();
                rawX = motionEvent.getRawX();
                // Taking off the status bar height puts Y in the same frame as the window
                // position.
                rawY = motionEvent.getRawY() - getStatusBarHeight();
                downRawX = rawX;
                downRawY = rawY;
                pressing = true;
                // upper part presses at once, lower part only after the timer
                if(touchY < (layoutHeight * 0.6)) {
                    service.userPressDown();
                } else {
                    longPressTimer.start();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                rawX = motionEvent.getRawX();
                rawY = motionEvent.getRawY() - getStatusBarHeight();
                float offsetX = rawX - downRawX;
                float offsetY = rawY - downRawY;
                // Squared distance above 50, i.e. a step longer than about 7 px, counts as a drag:
                // a step of (5,5) gives 50 and is ignored, (6,5) gives 61 and moves the window.
                if(((offsetX * offsetX) + (offsetY * offsetY)) > 50) {
                    updateWindowPosition();
                }
                downRawX = rawX;
                downRawY = rawY;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release is always sent, even when the delayed press never fired.
                pressing = false;
                service.userPressUp();
                break;
		}

		// Consumes every event so that later move and up events keep coming to this view.
		return true;
	}

	public void setParams(WindowManager.LayoutParams params) {
		layoutParams = params;
	}

    /**
     * Sets the voice icon, or hides it when the switch is off, then fills the channel label and
     * mic icons from the service's current state.
     */
    public void setService(InterpttService service) {
        this.service = service;
        if(this.service.isShowVoiceSwitch()) {
            boolean isVoiceOn = this.service.getVoiceOn();
            voiceOnButton.setImageResource(isVoiceOn ? R.drawable.voice_on_pttlib : R.drawable.voice_off_pttlib);
        } else {
            voiceOnButton.setVisibility(View.INVISIBLE);
        }
        // Unlike updateChannelInfo, the offline branch here leaves the talking user view and the
        // mic state taken from the service as they are.
        if (this.service.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
            if (this.service.getCurrentChannel() != null) {
                if (this.service.getCurrentChannel().id != 0) {
                    channelStateView.setText(this.service.isShowChanNameOnFloat() ? this.service.getCurrentChannel().name : "");
                } else {
                    channelStateView.setText(R.string.idle);
                }
            }
        } else {
            channelStateView.setText(R.string.offline);
        }
        updateMicIcons(this.service.getMicState());
    }

    public void setVoiceOn(boolean isVoiceOn) {
        voiceOnButton.setImageResource(isVoiceOn ? R.drawable.voice_on_pttlib : R.drawable.voice_off_pttlib);
    }
}
