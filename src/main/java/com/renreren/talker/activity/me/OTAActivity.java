/*
 * Downloads headset firmware when its row is tapped. The click shows the progress bar and hands
 * the work to the OtaDownloader singleton. Both download callbacks hide the bar and show a result
 * toast, so the bar stays visible until one of them fires.
 */
package com.renreren.talker.activity.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.util.OtaDownloader;
import com.zhy.autolayout.AutoRelativeLayout;

/**
 *  ota 空中升级
 */

public class OTAActivity extends BaseActivity {

    private ProgressBar loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("耳机升级");

        LayoutInflater.from(this).inflate(R.layout.activity_ota, contentView);

        // Kept as a field because the download callbacks hide it after onCreate has returned.
        loadingBar = findViewById(R.id.loadingbar);

        AutoRelativeLayout downloadLayout = findViewById(R.id.testnetwork);

        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showLoadingBar();

                // Each tap starts a new download request; success and failure both end with the
                // bar hidden and a toast naming the result.
                OtaDownloader.getInstance().downloadFirmware(getApplicationContext(), new OtaDownloader.DownloadCallback() {
                    @Override
                    public void onDownloadSuccess() {
                        hideLoadingBar();
                        showToast("下载成功");
                    }

                    @Override
                    public void onDownloadFailure() {
                        hideLoadingBar();
                        showToast("下载失败...");
                    }
                });


            }
        });

    }

    private void showLoadingBar() {
        loadingBar.setVisibility(View.VISIBLE);
    }

    private void hideLoadingBar() {
        // Hiding goes through runOnUiThread so the download callbacks can call it from any thread.
        // showLoadingBar is only called from a click handler, which is already on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingBar.setVisibility(View.GONE);
            }
        });
    }
}
