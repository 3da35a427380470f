/*
 * Edits one text field of the user's profile, chosen by the "type" intent extra, and hands the
 * result back by posting an IntStringHolder on the default EventBus instead of returning an
 * activity result. The type picks the hint and title, and the "value" extra prefills the field.
 * Saving from the options menu ignores blank input; otherwise it posts the type and the trimmed
 * text, then finishes.
 */
package com.renreren.talker.activity.me;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;

import com.cielyang.android.clearableedittext.ClearableEditText;
import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.event.IntStringHolder;

import org.greenrobot.eventbus.EventBus;

public class EditMyInfoActivity extends BaseActivity {

    private String initialValue;
    private ClearableEditText infoInput;
    private int infoType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the extra is absent, which selects the name case below.
        infoType = getIntent().getIntExtra("type", 0);
        initialValue = getIntent().getStringExtra("value");

        LayoutInflater.from(this).inflate(R.layout.activity_edit_info, contentView);
        infoInput = (ClearableEditText) findViewById(R.id.et_info);
        // Only types 0, 1 and 3 set a hint and title; any other value leaves both unset here.
        switch (infoType) {
            case 0:
                infoInput.setHint("姓名");
                setToolbarTitle("姓名");
                break;
            case 1:
                infoInput.setHint("公司名称");
                setToolbarTitle("公司名称");
                break;
            case 3:
                infoInput.setHint("职位名称");
                setToolbarTitle("职位名称");
                break;
        }
        infoInput.setText(initialValue);
        // Puts the cursor after the prefilled text, so a five-character value places it at index
        // 5.
        infoInput.setSelection(initialValue.length());
        addTextWatcher(infoInput);
        // Called once after the prefill and then on every text change through the watcher.
        onInputChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_user_info_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true for the save item marks it handled; every other item falls through to
        // super.
        switch (item.getItemId()) {
            case R.id.menu_save:
                saveInfo();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void addTextWatcher(ClearableEditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onInputChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void onInputChanged() {
    }

    /**
     * Whitespace-only input counts as empty and the screen stays open. code carries the field type
     * so the subscriber can tell which field changed, and reason carries the new text.
     */
    private void saveInfo() {
        if (infoInput.getText().toString().trim().length() == 0) {
            return;
        }
        IntStringHolder holder = new IntStringHolder();
        holder.code = infoType;
        holder.reason = infoInput.getText().toString().trim();
        EventBus.getDefault().post(holder);
        finish();
    }
}
