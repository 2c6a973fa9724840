/*
 * Keeps a stack of web views created at runtime and routes script commands to them by numeric id.
 * push creates a full-screen view over the activity, gives it the next id and appends that id to
 * the page URL as webViewId. It then configures the view, loads either a local file or a remote
 * URL and returns the id in the response. Most script-facing commands pass controlInfo to
 * Utils.invokeEngineExpressOnUiThread, read the id parameter and look the view up in s_webViews,
 * skipping the action when the id is unknown. pop removes the newest view, while popWithInstanceId
 * and removebyId remove a specific one. onResumed and onPaused relay activity lifecycle to every
 * page as window.onShow and window.onHide.
 */
package com.common.x5;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.common.general.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 对X5WebView的实例进行管理，采用多个实例的方式。
 * android工程里，要触发JavaScript的方法，就是调用executeJSString方法，这个其实就是evaluateJavascript。
 */
public class X5WebUtils {
    /**
     * Last id handed out. push pre-increments it, so ids start at 1 and are not reused, and a
     * request without an id (read as 0 by getIntValue) matches no view until the counter wraps.
     */
    private static int s_instanceId = 0;
    // 按id保存所有webView
    private static ArrayList<X5WebView> s_webViews = new ArrayList<>();

    /**
     * Appends to s_webViews in push order; pop relies on that order to take the newest view off
     * the top.
     */
    public static void push(String controlInfo) {
        // 在UI线程上执行
        Utils.invokeEngineExpressOnUiThread(controlInfo, (request, response) -> {
            Activity activity = Utils.getActivity();

            X5WebView webView = new X5WebView(activity);
            webView.setId(++s_instanceId);
            s_webViews.add(webView);

            // 在Activity中加入webView
            activity.addContentView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            WebSettings webSettings = webView.getSettings();

            String url = request.getParams().getString("url");
            // webViewId要加在#片段之前的查询参数里
            int hashIndex = url.indexOf('#');
            // Example: 'page.html?a=1#top' with id 3 splits into 'page.html?a=1' and '#top', and
            // is rebuilt as 'page.html?a=1&webViewId=3#top'; a URL without '?' gets '?webViewId=3'
            // instead.
            String fragment = hashIndex == -1 ? "" : url.substring(hashIndex);
            url = url.substring(0, url.length() - fragment.length());
            if (url.contains("?")) {
                url += "&webViewId=" + webView.getId();
            } else {
                url += "?webViewId=" + webView.getId();
            }
            url += fragment;

            // 如果是拷贝到asset目录的资源，使用file:///android_asset/
            // file:///android_asset/这个路径目录就是工程目录/src/main/assets
            boolean bLoadLocalPath = false;
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                bLoadLocalPath = true;
            }

            String UA = request.getParams().getString("UA");
            // A missing or blank UA keeps the default user agent. Otherwise the two are joined
            // with ';', so a default 'Mozilla/5.0 ...' plus 'ext' becomes 'Mozilla/5.0 ...;ext'.
            if (UA != null && !UA.trim().isEmpty()) {
                // 把传入的UA追加到原有的userAgent后面
                String originUA = webSettings.getUserAgentString();
                String newUA = originUA + ";" + UA;
                webSettings.setUserAgentString(newUA);
            }

            // 如果是加载本地文件，需要加上以下配置。
            if (bLoadLocalPath) {
                // Enabled only for local pages, so scripts in file URLs can read other files and
                // make cross-origin requests.
                webSettings.setAllowFileAccessFromFileURLs(true);
                webSettings.setAllowUniversalAccessFromFileURLs(true);
            }

            // 启用JavaScript脚本支持
            webSettings.setJavaScriptEnabled(true);

            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            webSettings.setMediaPlaybackRequiresUserGesture(false);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            // 配合setLoadWithOverviewMode使用
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            // 推荐设置setUseWideViewport()  setLoadWithOverViewMode() 和setSupportZoom() 此三者，一起使用
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            // 隐藏缩放控件
            webSettings.setDisplayZoomControls(false);

            JSONObject params = request.getParams();
            // getIntValue yields 0 when cacheType is absent, so the caller chooses the mode by
            // passing a WebSettings cache-mode constant.
            webSettings.setCacheMode(params.getIntValue("cacheType"));

            // 启用本地存储
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);

            webSettings.setAllowFileAccess(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setDefaultTextEncodingName("utf-8");

            // 判断是否加载本地文件
            if (bLoadLocalPath) {
                if (url.startsWith("assets/")) {
                    // 相对路径assets/ 映射到android_asset目录
                    url = url.replaceFirst("assets/", "file:///android_asset/");
                } else if (url.startsWith("/")) {
                    // 绝对路径需要加上file://
                    url = "file://" + url;
                } else {
                    url = "file:///" + url;
                }
                webView.loadUrl(url);
            } else {
                // 判断是否有附加的Header
                Map<String, String> headerMap = null;
                // headerMap stays null when no headers key is sent, and each header value is read
                // as a string, so numbers are sent in their text form.
                if (params.containsKey("headers")) {
                    headerMap = new HashMap<>();
                    JSONObject headerObj = params.getJSONObject("headers");
                    Set<String> keys = headerObj.keySet();
                    for (String key : keys) {
                        headerMap.put(key, headerObj.getString(key));
                    }
                }

                webView.loadUrl(url, headerMap);
            }

            // The new id lets the page address this view in later commands such as back or
            // popWithInstanceId.
            response.getRetValue().put("id", webView.getId());

            return true;
        });
    }

    public static void pop(String controlInfo) {
        Utils.invokeEngineExpressOnUiThread(controlInfo, (request, response) -> {
            // On an empty stack nothing happens and no id is put in the response.
            if (s_webViews.size() > 0) {
                // Takes the last element, the most recently pushed view, and detaches it from its
                // parent before destroying it.
                X5WebView webView = s_webViews.remove(s_webViews.size() - 1);
                response.getRetValue().put("id", webView.getId());
                ViewGroup parent = (ViewGroup) webView.getParent();
                parent.removeView(webView);
                webView.destroy();
            }
            return true;
        });
    }

    public static void popWithInstanceId(String controlInfo) {
        Utils.invokeEngineExpressOnUiThread(controlInfo, (request, response) -> {
            JSONObject params = request.getParams();
            int id = params.getIntValue("id");
            // Unlike pop, removal by id can take a view from any position, and it does not echo
            // the id back.
            int index = findWebViewIndex(id);
            if (index != -1) {
                X5WebView webView = s_webViews.remove(index);
                ViewGroup parent = (ViewGroup) webView.getParent();
                parent.removeView(webView);
                webView.destroy();
            }
            return false;
        });
    }

    // 不经过脚本，直接按id移除webView
    public static void removebyId(int id) {
        // Runs on the calling thread, without the UI-thread dispatch that the script commands use.
        int index = X5WebUtils.findWebViewIndex(id);
        if (index != -1) {
            X5WebView webView = X5WebUtils.s_webViews.remove(index);
            ViewGroup parent = (ViewGroup) webView.getParent();
            parent.removeView(webView);
            webView.destroy();
        }
    }

    /**
     * isCanBack is always put in the response; it is false both for an unknown id and for a view
     * with no back history.
     */
    public static void isCanBack(String controlInfo) {
        Utils.invokeEngineExpressOnUiThread(controlInfo, (request, response) -> {
            JSONObject params = request.getParams();
            int id = params.getIntValue("id");
            X5WebView webView = findWebView(id);
            if (webView != null) {
                boolean canBack = webView.canGoBack();
                response.getRetValue().put("isCanBack", canBack);
            } else {
                response.getRetValue().put("isCanBack", false);
            }
            return true;
        });
    }

    public static void back(String controlInfo) {
        Utils.invokeEngineExpressOnUiThread(controlInfo, (request, response) -> {
            JSONObject params = request.getParams();
            int id = params.getIntValue("id");
            X5WebView webView = findWebView(id);
            if (webView != null) {
                webView.goBack();
            }
            return false;
        });
    }

    /**
     * Mirrors isCanBack: an unknown id reports false rather than leaving the key out.
     */
    public static void isCanForward(String controlInfo) {
        Utils.invokeEngineExpressOnUiThread(controlInfo, (request, response) -> {
            JSONObject params = request.getParams();
            int id = params.getIntValue("id");
            X5WebView webView = findWebView(id);
            if (webView != null) {
                boolean canForward = webView.canGoForward();
                response.getRetValue().put("isCanForward", canForward);
            } else {
                response.getRetValue().put("isCanForward", false);
            }
            return true;
        });
    }

    public static void forward(String controlInfo) {
        Utils.invokeEngineExpressOnUiThread(controlInfo, (request, response) -> {
            JSONObject params = request.getParams();
            int id = params.getIntValue("id");
            X5WebView webView = findWebView(id);
            if (webView != null) {
                webView.goForward();
            }
            return false;
        });
    }

    public static void clearCache(String controlInfo) {
        Utils.invokeEngineExpressOnUiThread(controlInfo, (request, response) -> {
            JSONObject params = request.getParams();
            int id = params.getIntValue("id");
            X5WebView webView = findWebView(id);
            if (webView != null) {
                // includeDiskFiles reads as false when absent, so only the in-memory cache is
                // cleared unless the caller asks for disk files as well.
                webView.clearCache(request.getParams().getBooleanValue("includeDiskFiles"));
            }
            return false;
        });
    }

    public static void clearHistory(String controlInfo) {
        Utils.invokeEngineExpressOnUiThread(controlInfo, (request, response) -> {
            JSONObject params = request.getParams();
            int id = params.getIntValue("id");
            X5WebView webView = findWebView(id);
            if (webView != null) {
                webView.clearHistory();
            }
            return false;
        });
    }

    public static void clearFormData(String controlInfo) {
        Utils.invokeEngineExpressOnUiThread(controlInfo, (request, response) -> {
            JSONObject params = request.getParams();
            int id = params.getIntValue("id");
            X5WebView webView = findWebView(id);
            if (webView != null) {
                webView.clearFormData();
            }
            return false;
        });
    }

    // 所有WebView都执行script
    public static void evalScript(String controlInfo) {
        // Here controlInfo is raw script text rather than a request, and it runs in every open
        // view, in push order.
        for (X5WebView webView : s_webViews) {
            webView.executeJSString(controlInfo);
        }
    }

    /**
     * Single-view variant of evalScript; an unknown id does nothing.
     */
    public static void executeJSString(int id, String controlInfo) {
        X5WebView webView = findWebView(id);
        if (webView != null) {
            webView.executeJSString(controlInfo);
        }
    }

    // Activity恢复时，通知所有页面触发window.onShow
    public static void onResumed(Activity activity) {
        // 遍历
        for (X5WebView webView : s_webViews) {
            // The ternary guard keeps pages that do not define window.onShow from raising a script
            // error.
            webView.executeJSString("window.onShow ? window.onShow() : '';");
        }
    }

    // Activity暂停时，通知所有页面触发window.onHide
    public static void onPaused(Activity activity) {
        // 遍历
        for (X5WebView webView : s_webViews) {
            webView.executeJSString("window.onHide ? window.onHide() : '';");
        }
    }

    /**
     * Linear search with the first match returned; ids are unique because the counter only
     * increases.
     */
    private static X5WebView findWebView(int id) {
        for (X5WebView webView : s_webViews) {
            if (id == webView.getId()) {
                return webView;
            }
        }
        return null;
    }

    /**
     * Same search as findWebView, but returns the position for removal, or -1 when absent.
     */
    private static int findWebViewIndex(int id) {
        for (int i = 0; i < s_webViews.size(); ++i) {
            X5WebView webView = s_webViews.get(i);
            if (id == webView.getId()) {
                return i;
            }
        }
        return -1;
    }
}
