package com.renreren.talker.activity.contact;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.req.SaveTeamHeadReq;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.ImageUtils;

import java.io.ByteArrayOutputStream;

/**
 * Creates a team: name, company, industry (SelectProfessionActivity), scale (SelectScaleActivity),
 * address and logo, saved with teamHead/saveTeamHead.
 */
public class CreateTeamActivity extends BaseActivity {
    public static String professionKey = "profession";
    public static String scaleKey = "scale";
    private static final int REQUEST_PROFESSION = 1;
    private static final int REQUEST_SCALE = 2;
    private static final int REQUEST_LOGO = 3;
    private static final int RESULT_SELECTED = 2;
    private static final int LOGO_SIDE = 320;

    private EditText nameInput;
    private EditText companyInput;
    private EditText addressInput;
    private TextView professionText;
    private TextView scaleText;
    private ImageView logoImage;
    private String logoBase64;
    private String logoName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("创建团队");
        LayoutInflater.from(this).inflate(R.layout.activity_create_team, contentView);
        nameInput = findViewById(R.id.et_team_name);
        companyInput = findViewById(R.id.et_company);
        addressInput = findViewById(R.id.et_address);
        professionText = findViewById(R.id.tv_profession);
        scaleText = findViewById(R.id.tv_scale);
        logoImage = findViewById(R.id.iv_logo);

        findViewById(R.id.arl_profession).setOnClickListener(v ->
                startActivityForResult(new Intent(this, SelectProfessionActivity.class), REQUEST_PROFESSION));
        findViewById(R.id.arl_scale).setOnClickListener(v ->
                startActivityForResult(new Intent(this, SelectScaleActivity.class), REQUEST_SCALE));
        logoImage.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_LOGO);
        });
        TextView submit = findViewById(R.id.btn_submit);
        submit.setText("创建");
        submit.setOnClickListener(v -> submit());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        if (requestCode == REQUEST_PROFESSION && resultCode == RESULT_SELECTED) {
            professionText.setText(data.getStringExtra(professionKey));
        } else if (requestCode == REQUEST_SCALE && resultCode == RESULT_SELECTED) {
            scaleText.setText(data.getStringExtra(scaleKey));
        } else if (requestCode == REQUEST_LOGO && resultCode == RESULT_OK && data.getData() != null) {
            setLogo(ImageUtils.getPath(this, data.getData()));
        }
    }

    private void setLogo(String path) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            showToast("无法读取图片");
            return;
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > LOGO_SIDE) {
            float scale = (float) LOGO_SIDE / side;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        logoBase64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        logoName = "logo_" + System.currentTimeMillis() + ".jpg";
        logoImage.setImageBitmap(bitmap);
    }

    private void submit() {
        String name = nameInput.getText().toString().trim();
        String profession = professionText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToast("请输入团队名称");
            return;
        }
        if (TextUtils.isEmpty(profession)) {
            showToast("请选择所在行业");
            return;
        }
        UserModel user = UserModel.getUserModel();
        if (user == null) {
            return;
        }
        SaveTeamHeadReq req = new SaveTeamHeadReq();
        req.team_name = name;
        req.company_info = companyInput.getText().toString().trim();
        req.hangye = profession;
        req.scale = scaleText.getText().toString().trim();
        req.address = addressInput.getText().toString().trim();
        req.status = 1;
        req.remark = " ";
        req.user_id = user.userId;
        req.fileName = logoName;
        req.fileBase64Str = logoBase64;
        showLoading();
        ApiClient.getInstance().postRequest("teamHead/saveTeamHead", req, false, new ResultCallback() {
            @Override
            public void onFlagResult(String path, String json, boolean isCache) {
                hideLoading();
                showToast("团队已创建");
                AppPrefs.getInstance().postRefreshEvent();
                finish();
            }

            @Override
            public void onStringResult(String path, String message, String code) {
                hideLoading();
                showToast(message);
            }
        });
    }
}
