/*
 * EditText that shows a clear icon in its right compound drawable slot while it has text, and
 * empties the field when a tap ends over that icon. The icon comes from the right drawable set in
 * XML or from a default mipmap. It is shown or hidden by putting it into or taking it out of that
 * slot. Focus changes and text changes drive the visibility, and onTouchEvent treats a non-null
 * right drawable as meaning the icon is showing.
 */
package com.renreren.talker.view.index;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.renreren.talker.R;

public class ClearEditText extends AppCompatEditText implements TextWatcher,
        View.OnFocusChangeListener {

    /**
     * Cached because the right slot is set to null whenever the icon is hidden, and the icon must
     * be put back later.
     */
    private Drawable clearIcon;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        // Passing the platform editTextStyle as the default style keeps the normal EditText look
        // when inflated from XML.
        this(context, attrs, android.R.attr.editTextStyle);

    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();

    }

    private void initView() {

        // Index 2 is the right drawable, in left, top, right, bottom order.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.mipmap.ic_clear);
        }
        // setCompoundDrawables uses the drawable's own bounds, so they must be set here or the
        // icon would draw with empty bounds.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        setOnFocusChangeListener(this);

        addTextChangedListener(this);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCompoundDrawables()[2] != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A tap counts when x lies strictly between the right edge minus padding minus
                // icon width and the right edge minus padding. For example, with width 500, right
                // padding 20 and a 40 px icon, taps with 440 < x < 480 clear the text.
                boolean touchTile = (event.getX() > (getWidth()
                        - getPaddingRight() - clearIcon
                        .getIntrinsicWidth())) && (event.getX() < ((getWidth() - getPaddingRight())));

                if (touchTile) {
                    this.setText("");
                }
            }
        }
        // The event still reaches the superclass, so cursor placement and focus handling continue
        // after a clear.
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // On gaining focus the icon appears only if text is already present. Losing focus
            // always hides it.
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    protected void setClearIconVisible(boolean visible) {
        // Only the right slot changes; the other three drawables are passed back unchanged.
        Drawable right = visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        // Also runs for the setText("") in onTouchEvent, which hides the icon again right after a
        // clear.
        setClearIconVisible(s.length() > 0);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}
