/*
 * A WebView that links itself to the native side when it is built. It registers an X5Bridge under
 * the JavaScript name x5Bridge, clears the cache and installs clients that decide where links
 * open. Pages then call static utilities through window.x5Bridge. Native code runs script in the
 * page through executeJSString, which X5WebUtils uses for commands and lifecycle notices and
 * onBack uses for the page's back handler. Most overridden methods only delegate to the framework.
 */
package com.common.x5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.common.general.Utils;

public class X5WebView extends WebView {
    /**
     * Returned by getX5Bridge; this same instance is what pages reach as window.x5Bridge.
     */
    private X5Bridge m_bridge;

    public X5WebView(Context context) {
        super(context);

        m_bridge = new X5Bridge(this);
        // Registered before any page is loaded, so the name is present from the first document;
        // only X5Bridge methods marked @JavascriptInterface are visible to script.
        addJavascriptInterface(m_bridge, "x5Bridge");
        // The WebView cache is shared across the application, so each new view also clears cached
        // data for views that are already open.
        clearCache(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, String url) {
                if( !url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file:///")) {
                      // 非http/file协议的链接交给其他应用打开
                      try {
                          Intent loadWithOtherApp = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                          // FLAG_ACTIVITY_NEW_TASK launches the handler in its own task, and
                          // FLAG_ACTIVITY_SINGLE_TOP reuses it if it is already at the top.
                          loadWithOtherApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                          Activity activity = Utils.getActivity();
                          activity.startActivity(loadWithOtherApp);

                        } catch (Exception e) {
                          // 没有应用能打开该链接，或当前没有Activity
                          e.printStackTrace();
                        }finally {
                          // The base result is ignored; this branch returns true whatever happened
                          // above.
                          super.shouldOverrideUrlLoading(webView, url);
                        }
                      return true;
                    }else {
                      if (url.startsWith("http://") || url.startsWith("https://")) {
                        // http and https links are loaded explicitly in this same view, so
                        // navigation stays inside it.
                        webView.loadUrl(url);
                        return true;
                        }
                      return super.shouldOverrideUrlLoading(webView, url);
                    }
            }

            // This and the other client callbacks here only delegate to the base class.
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
            }

            @Override
            public void onLoadResource(WebView webView, String url) {
                super.onLoadResource(webView, url);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // 证书错误时使用默认处理，取消加载
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }
        });

        setWebChromeClient(new WebChromeClient() {
            // These chrome callbacks keep the framework's default behaviour for progress, titles,
            // dialogs and console output.
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
              }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
            }

            @Override
            public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
                return super.onJsAlert(webView, url, message, jsResult);
            }

            @Override
            public boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
                return super.onJsConfirm(webView, url, message, jsResult);
            }

            @Override
            public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
                return super.onJsPrompt(webView, url, message, defaultValue, jsPromptResult);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });

    }

    // 通知页面执行返回处理函数
    public void onBack() {
        // Unlike the onShow and onHide calls in X5WebUtils, this call has no existence check, so
        // the page must define __androidbackfunc__ or the script throws inside the page.
        executeJSString("__androidbackfunc__();");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public String getUrl() {
        return super.getUrl();
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }

    @Override
    public CharSequence getContentDescription() {
        return super.getContentDescription();
    }

    public X5Bridge getX5Bridge() {
        return m_bridge;
    }

    /**
     * evaluateJavascript runs asynchronously and must be called on the UI thread; the callback
     * gets the script's result as JSON text, and here it is only logged.
     */
    public void executeJSString(String controlInfo) {
        evaluateJavascript(controlInfo, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // A null value is logged as a completion marker rather than as a result.
                if( value != null ) {
                    System.out.println("==>> onReceiveValue value = " + value);
                }else {
                    System.out.println("==>> evaluateJavascript finish.");
                }
            }
        });
    }
}
