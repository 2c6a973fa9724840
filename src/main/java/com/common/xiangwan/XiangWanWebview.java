/*
 * A WebView with JavaScript, DOM storage and database enabled that keeps every link navigation
 * inside itself and supports HTML file inputs. When a page asks for a file, the chooser callback
 * is stored and the system chooser is started from the hosting Activity. The host must forward its
 * onActivityResult here so that the selection, or null on cancel, reaches the page.
 */
package com.common.xiangwan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 享玩积分墙页面，链接在本页内打开，文件选择的结果通过onActivityResult回传。
 */
public class XiangWanWebview extends WebView {
    /**
     * Request code that onActivityResult matches to recognise the chooser's result.
     */
    private static final int FILE_CHOOSER_REQUEST = 99992;
    /**
     * Pending callback for the open file input; it is cleared after delivery so a later result
     * with the same code is not delivered twice.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    public XiangWanWebview(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps navigation in this view instead of
                // handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                mFilePathCallback = filePathCallback;
                ((Activity) getContext()).startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST);
                return true;
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST && mFilePathCallback != null) {
            // parseResult yields null when the user cancelled, which tells the page that no file
            // was picked.
            mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            mFilePathCallback = null;
        }
    }
}
