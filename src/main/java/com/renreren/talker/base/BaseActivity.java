/*
 * Builds each screen's frame in code and offers shared helpers for the title, a loading dialog,
 * toasts and the keyboard. onCreate records the screen in ActivityStack, stacks a toolbar over
 * contentView and installs the toolbar as the action bar. onDestroy hides any loading dialog and
 * removes the screen from ActivityStack. Subclasses must call super.onCreate before calling
 * setToolbarTitle or touching contentView, because both are set up there.
 */
package com.renreren.talker.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renreren.talker.R;
import com.widget.alert.AlertPopup;

/**
 * Every screen's frame: a toolbar over contentView, into which the screen inflates its page.
 */
public class BaseActivity extends AppCompatActivity {
    protected Toolbar toolbar;
    protected ViewGroup contentView;
    protected AlertPopup dialog;
    protected AlertPopup actionSheet;
    private Dialog loadingDialog;
    private TextView loadingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.push(this);
        LinearLayout frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        toolbar = new Toolbar(this);
        toolbar.setBackgroundResource(R.color.kColorTheme);
        frame.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView = new FrameLayout(this);
        // A height of 0 with a weight of 1 makes contentView fill all the space below the
        // toolbar's wrapped height.
        frame.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(frame);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was just installed. The up
        // arrow calls onBackPressed, so it behaves like the back key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the screen goes away so that one left showing does not
        // outlive its window.
        hideLoading();
        ActivityStack.pop(this);
        super.onDestroy();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void setLightStatusBar(boolean light) {
        View decor = getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Sets or clears only the light status bar bit and keeps every other flag; for example,
        // with light false and the bit set, only that bit is removed.
        decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public BaseActivity getActivity() {
        return this;
    }

    public void showLoading() {
        showLoadingWithMessage(null);
    }

    public void showLoadingWithMessage(String message) {
        // The dialog is built once and reused; later calls only change its text.
        if (loadingDialog == null) {
            LinearLayout box = new LinearLayout(this);
            box.setGravity(Gravity.CENTER);
            box.setPadding(40, 40, 40, 40);
            box.addView(new ProgressBar(this));
            loadingText = new TextView(this);
            box.addView(loadingText);
            loadingDialog = new Dialog(this);
            // The dialog is not cancelable, so the back key cannot close it and only hideLoading
            // does.
            loadingDialog.setCancelable(false);
            loadingDialog.setContentView(box);
        }
        loadingText.setText(message);
        // A null or empty message hides the text row and leaves only the spinner.
        loadingText.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        // The dialog is not shown on a screen that is already finishing, though the text is still
        // updated.
        if (!isFinishing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        // Does nothing when no dialog was ever built or when it is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Screens with a code button send the SMS code themselves.
     */
    public void sendValidateCode(String phone) {
    }

    public void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }
}
