/*
 * Hosts the game page. It builds a full-screen X5WebView, hands the activity, layout and view to
 * Utils, initialises XiangWanUtils and loads the URL from the string resource named game_url. Each
 * lifecycle, permission and activity-result event is forwarded to the matching static helpers. The
 * back key is offered first to XiangWanUtils and otherwise to the web view.
 */
package com.game.run;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.common.general.InstallUtils;
import com.common.general.Utils;
import com.common.general.XiangWanUtils;
import com.common.x5.X5WebUtils;
import com.common.x5.X5WebView;

public class StartPandoraEntryActivity extends Activity {
    private X5WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        setContentView(layout);
        webView = new X5WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        layout.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The activity, layout and view are handed to Utils before XiangWanUtils.init() runs and
        // before the page starts loading.
        Utils.onCreate(this);
        Utils.setLayout(layout);
        Utils.setWebView(webView);
        XiangWanUtils.init();
        // The resource is looked up by name at run time, so a missing game_url string makes
        // getString throw Resources.NotFoundException.
        webView.loadUrl(getString(getResources().getIdentifier("game_url", "string", getPackageName())));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResume();
        InstallUtils.onResume();
        XiangWanUtils.onResume();
        X5WebUtils.onResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.onPause();
        XiangWanUtils.onPause();
        X5WebUtils.onPaused(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Utils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only to XiangWanUtils; no other helper sees them.
        XiangWanUtils.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!XiangWanUtils.onBack()) {
                webView.onBack();
            }
            // Back is always consumed here, so the back key never finishes this activity through
            // the default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
