/*
 * Modal dialog asking the user to accept the service agreement and privacy policy. It stacks a
 * title, a WebView showing a fixed policy page and a row of three buttons. "Agree" and "Exit" call
 * the optional callback and then dismiss the dialog, while "View agreement" opens the URL from the
 * string resource "user_url" in an external viewer and leaves the dialog open. The back key is
 * ignored, so only "Agree" or "Exit" can close it.
 */
package com.game.run;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ProxyDialog extends AlertDialog {

    /**
     * Receives the user's choice; with no callback set, "Agree" and "Exit" only dismiss the
     * dialog.
     */
    interface ProxyCallBack {
        void onAgree();
        void onDisagree();
    }

    private ProxyCallBack callBack = null;

    public ProxyDialog(Context context) {
        super(context);
    }

    /**
     * Safe to call after show(), because the field is read when a button is clicked, not when the
     * layout is built.
     */
    public void setCallBack(ProxyCallBack callBack) {
        this.callBack = callBack;
    }

    void openUrl() {
        // The resource is looked up by name at run time, so "user_url" must exist as a string in
        // the app package; an id of 0 makes getString throw.
        int id = getContext().getResources().getIdentifier("user_url", "string", getContext().getPackageName());
        String userUrl = getContext().getResources().getString(id);
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(userUrl));
        getContext().startActivity(intent);
    }

    /**
     * Returning true stops the WebView from following links itself, so every link clicked in the
     * policy page opens in an external viewer instead.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent("android.intent.action.VIEW",
                    Uri.parse(url));
            // NEW_TASK lets the start succeed from the dialog's context, and SINGLE_TOP reuses the
            // viewer if it is already on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(intent);
            return true;
        }
    }

    /**
     * 获得屏幕宽度
     */
    public int getScreenWidthInPx(Context context) {
        // Reads the display metrics of the application context, so the result is the whole display
        // width in pixels.
        return context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 获得屏幕高度
     */
    public int getScreenHeightInPx(Context context) {
        return context.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout rootLayout = new LinearLayout(getContext());
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.BLACK);
        {
            TextView textView = new TextView(getContext());
            textView.setText("服务协议与隐私政策");
            textView.setTextSize(20);
            textView.setPadding(0, 0, 0, 20);
            rootLayout.addView(textView);
        }

        {
            WebView webView = new WebView(getContext());
            // The page box is 80% of screen width by 60% of screen height; on a 1080x1920 display
            // that is 864x1152 px, truncated to int.
            webView.setLayoutParams(new ViewGroup.LayoutParams((int) (getScreenWidthInPx(getContext()) * 0.8),
                    (int) (getScreenHeightInPx(getContext()) * 0.6)));
            // JavaScript is enabled so the loaded policy page can run its scripts.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new MyWebViewClient());
            webView.loadUrl("http://game-policy.example/common.html");
            rootLayout.addView(webView);
        }

        {
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            // With a weight sum of 3 and each button given width 0 and weight 1, each of the three
            // buttons gets one third of the row.
            linearLayout.setWeightSum(3f);
            linearLayout.setBackgroundColor(Color.DKGRAY);

            {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                layoutParams.gravity = Gravity.CENTER;

                Button button = new Button(getContext());
                button.setText("同意并继续");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The callback runs before dismiss, so the caller can act before the
                        // dialog closes.
                        if (null != callBack)
                            callBack.onAgree();
                        dismiss();
                    }
                });
                button.setLayoutParams(layoutParams);
                linearLayout.addView(button);
            }

            {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                layoutParams.gravity = Gravity.CENTER;

                Button button = new Button(getContext());
                button.setText("查看协议");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Does not dismiss, so the dialog is still there when the user returns
                        // from the viewer.
                        openUrl();
                    }
                });
                button.setLayoutParams(layoutParams);
                linearLayout.addView(button);
            }

            {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                layoutParams.gravity = Gravity.CENTER;

                Button button = new Button(getContext());
                button.setText("退出");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != callBack)
                            callBack.onDisagree();
                        dismiss();
                    }
                });
                button.setLayoutParams(layoutParams);
                linearLayout.addView(button);
            }
            rootLayout.addView(linearLayout);
        }
        setContentView(rootLayout);
    }

    /**
     * The empty body swallows the back key, so the dialog cannot be dismissed without choosing a
     * button.
     */
    @Override
    public void onBackPressed() {
    }
}
