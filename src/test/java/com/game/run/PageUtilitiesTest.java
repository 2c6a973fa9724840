/*
 * Tests the utilities the page reaches through the web view's bridge, each test starting on the
 * game screen that LaunchTest.agreeAndEnterGame opens. call invokes a static utility by class and
 * method name with a JSON string. answer then unwraps the last script the bridge evaluated into
 * its retValue object. Work from background threads such as downloads reaches the page only when
 * the main looper runs, so awaitAnswer and the download test pump the looper while polling. serve
 * starts a local HTTP server whose replies a latch can hold back, and stopServer closes it after
 * each test.
 */
package com.game.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.common.general.ImageUtils;
import com.common.general.Utils;
import com.common.x5.X5WebUtils;
import com.common.x5.X5WebView;
import com.common.xiangwan.XiangWanWebview;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PageUtilitiesTest {
    /**
     * Game activity and its first web view, rebuilt before each test; server is set only by tests
     * that call serve.
     */
    private StartPandoraEntryActivity game;
    private X5WebView page;
    private HttpServer server;

    @Before
    public void enterGame() {
        game = LaunchTest.agreeAndEnterGame();
        page = (X5WebView) Utils.getLayout().getChildAt(0);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server at once, so the next test can bind a new port.
            server.stop(0);
        }
    }

    // The page's side of the bridge: call a utility, decode what the page's hook receives
    private JSONObject call(String cls, String method, String json) {
        // The bridge answers by evaluating a hook script on the same web view, which answer then
        // reads.
        page.getX5Bridge().callStaticMethod(cls, method, json);
        return answer(page);
    }

    /**
     * Decodes a hook call in three steps: the Base64 text between the quotes, then URL decoding,
     * then JSON, keeping only retValue. It returns null when no script has run yet.
     */
    static JSONObject answer(X5WebView webView) {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js == null) {
            return null;
        }
        // Takes the text between the first "('" and the last "')", so for hook('QUJD') it yields
        // QUJD.
        String base64 = js.substring(js.indexOf("('") + 2, js.lastIndexOf("')"));
        try {
            return JSON.parseObject(URLDecoder.decode(new String(Base64.decode(base64, Base64.NO_WRAP)), "UTF-8")).getJSONObject("retValue");
        } catch (Exception e) {
            // A malformed answer fails the test as an assertion rather than as an error.
            throw new AssertionError(e);
        }
    }

    // Waits for what background threads post to the main looper, until the page has an answer that matches
    private JSONObject awaitAnswer(String key, Object value) throws InterruptedException {
        // Polls up to 200 rounds of 20 ms, about 4 seconds, idling the main looper each round so
        // answers posted from other threads are evaluated.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject ret = answer(page);
            // value.equals compares with the boxed value fastjson returns, so an Integer 1 matches
            // a state stored as 1.
            if (ret != null && value.equals(ret.get(key))) {
                return ret;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer with " + key + "=" + value + ", last " + answer(page));
    }

    private String serve(byte[] body, CountDownLatch hold) throws Exception {
        // Port 0 lets the system choose a free port, read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The handler waits up to 5 seconds for the latch, which lets a test act while the
                // download is still pending; a latch of 0 passes at once.
                hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Setting the length to the body size lets the client know the total, which download
            // progress needs.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
    }

    @Test
    public void unknownClassOrMethodIsReportedAndNothingElseHappens() {
        // An unknown class or method yields no answer at all, so answer finds no evaluated script
        // and returns null.
        assertNull(call("com.common.general.NoSuchUtils", "readFromClipboard", "{}"));
        assertNull(call("com.common.general.ClipboardUtils", "noSuchMethod", "{}"));
        // only the page's utilities answer the bridge
        assertEquals("", page.getX5Bridge().callStaticMethodStr("com.common.general.Utils", "md5", "abc"));
    }

    @Test
    public void linkThatNoAppOpensLeavesTheGameRunning() {
        // With activity checks on, starting an intent that no activity can handle throws, so this
        // test would fail if the exception escaped the web view client.
        shadowOf(game.getApplication()).checkActivities(true);
        // Returning true means the web view does not try to load the unknown scheme itself.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "nosuchapp://open"));
    }

    @Test
    public void clipboardWritesAndReads() {
        // An empty clipboard reads as an empty string rather than a missing text field.
        assertEquals("", call("com.common.general.ClipboardUtils", "readFromClipboard", "{\"session\":1}").getString("text"));
        call("com.common.general.ClipboardUtils", "writeToClipboard", "{\"session\":2,\"params\":{\"text\":\"邀请码 42\"}}");
        assertEquals("邀请码 42", call("com.common.general.ClipboardUtils", "readFromClipboard", "{\"session\":3}").getString("text"));
    }

    @Test
    public void appUpdateWithoutPermissionShowsTheDialog() {
        // Without install permission the update must stop at the permission dialog before any
        // download starts.
        shadowOf(game.getPackageManager()).setCanRequestPackageInstalls(false);
        // Port 1 is never contacted here, since the dialog comes first.
        call("com.common.general.InstallUtils", "start", "{\"params\":{\"url\":\"http://127.0.0.1:1/game.apk\"}}");
        assertEquals("权限获取", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void appUpdateDownloadsWithProgressThenInstalls() throws Exception {
        shadowOf(game.getPackageManager()).setCanRequestPackageInstalls(true);
        // A 200 KiB body with an already-open latch gives the download several progress steps and
        // no delay.
        String url = serve(new byte[200 * 1024], new CountDownLatch(0));
        call("com.common.general.InstallUtils", "start", "{\"params\":{\"url\":\"" + url + "\"}}");
        List<Integer> states = new ArrayList<>();
        // Runs one main-looper task at a time and reads the answer after each, because a later
        // answer replaces the last evaluated script. It stops once state 2 appears or after 500
        // rounds, sleeping 10 ms whenever the looper is idle so the download thread can post.
        for (int i = 0; i < 500 && !states.contains(2); i++) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                JSONObject ret = answer(page);
                if (ret != null && ret.containsKey("state")) {
                    states.add(ret.getIntValue("state"));
                }
            } else {
                Thread.sleep(10);
            }
        }
        // Requires at least three answers whose last 0 is second to last, so progress answers end
        // directly in the final 2: for [0, 0, 2] the last 0 is at index 1, which equals size 3
        // minus 2.
        assertTrue(states.toString(), states.size() > 2 && states.lastIndexOf(0) == states.size() - 2);
        assertEquals(0, (int) states.get(0));
        // Completion starts the system installer with the APK MIME type.
        Intent install = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void appUpdateErrorsAndCancel() throws Exception {
        shadowOf(game.getPackageManager()).setCanRequestPackageInstalls(true);
        // Nothing listens on port 1, so the connection fails and the answer reports state 1 with
        // the connection error text.
        call("com.common.general.InstallUtils", "start", "{\"params\":{\"url\":\"http://127.0.0.1:1/game.apk\"}}");
        assertTrue(awaitAnswer("state", 1).getString("errorMsg").contains("Connect"));

        CountDownLatch hold = new CountDownLatch(1);
        // This server holds its reply until the latch is released, so cancel arrives while the
        // request is still open.
        String url = serve(new byte[1024], hold);
        call("com.common.general.InstallUtils", "start", "{\"params\":{\"url\":\"" + url + "\"}}");
        call("com.common.general.InstallUtils", "cancel", "{}");
        // Releasing the latch after cancel lets the download finish, to show that cancelling still
        // blocks the install.
        hold.countDown();
        awaitAnswer("progress", 100);
        // The short sleep and extra idle flush any answer posted late, so the final check reads
        // the last state.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, answer(page).getIntValue("state"));
        // No installer activity is started after a cancelled update.
        assertNull(shadowOf(game.getApplication()).getNextStartedActivity());
    }

    @Test
    public void xiangWanAsksPermissionsThenOpensSignedWallAndBackClosesIt() {
        String open = "{\"session\":7,\"params\":{\"uid\":\"u1\"}}";
        call("com.common.general.XiangWanUtils", "openXiangWan", open);
        // Without the camera and phone-state permissions the first call only requests them and
        // adds no wall view.
        assertEquals(99991, shadowOf(game).getLastRequestedPermission().requestCode);
        assertFalse(Utils.getLayout().getChildAt(Utils.getLayout().getChildCount() - 1) instanceof XiangWanWebview);

        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        call("com.common.general.XiangWanUtils", "openXiangWan", open);
        // Once permissions are granted, the wall is added as the last child of Utils' layout,
        // above the game page.
        XiangWanWebview wall = (XiangWanWebview) Utils.getLayout().getChildAt(Utils.getLayout().getChildCount() - 1);
        String device = Settings.Secure.getString(game.getContentResolver(), Settings.Secure.ANDROID_ID);
        String url = shadowOf(wall).getLastLoadedUrl();
        // The signature is the md5 of pid, device id, the fixed "2", user id and the key, joined
        // in that order with no separators.
        assertTrue(url, url.contains("&userid=u1&pid=10001&deviceid=" + device
                + "&keycode=" + Utils.md5("10001" + device + "2" + "u1" + "xiangwan-placeholder-key")));

        // Back first closes the wall and does not reach the page's back hook.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(wall.getParent());
        assertFalse(("__androidbackfunc__();").equals(shadowOf(page).getLastEvaluatedJavascript()));
    }

    @Test
    public void extraWebViewsArePushedFoundByIdAndNotified() {
        // push returns the new view's id, which is also the view id findViewById resolves below.
        int first = call("com.common.x5.X5WebUtils", "push",
                "{\"params\":{\"url\":\"https://h5.example/a?x=1\",\"UA\":\"GameUA\",\"headers\":{\"token\":\"t1\"}}}").getIntValue("id");
        int second = call("com.common.x5.X5WebUtils", "push", "{\"params\":{\"url\":\"assets/b.html\"}}").getIntValue("id");
        assertNotEquals(first, second);
        X5WebView a = (X5WebView) game.findViewById(first);
        X5WebView b = (X5WebView) game.findViewById(second);
        ShadowWebView shadowA = shadowOf(a);
        // Because the URL already has a query, the id is appended with "&"; for the second view it
        // is appended with "?".
        assertEquals("https://h5.example/a?x=1&webViewId=" + first, shadowA.getLastLoadedUrl());
        assertEquals("t1", shadowA.getLastAdditionalHttpHeaders().get("token"));
        // The given UA is appended to the default user agent after a semicolon, not substituted
        // for it.
        assertTrue(a.getSettings().getUserAgentString().endsWith(";GameUA"));
        // A relative "assets/" URL is mapped onto the app's asset folder.
        assertEquals("file:///android_asset/b.html?webViewId=" + second, shadowOf(b).getLastLoadedUrl());

        // A freshly pushed view has no history, so it can go neither back nor forward.
        assertFalse(call("com.common.x5.X5WebUtils", "isCanBack", "{\"params\":{\"id\":" + first + "}}").getBooleanValue("isCanBack"));
        assertFalse(call("com.common.x5.X5WebUtils", "isCanForward", "{\"params\":{\"id\":" + first + "}}").getBooleanValue("isCanForward"));

        // evalScript sends the same script to every pushed view, not just the top one.
        X5WebUtils.evalScript("score(1);");
        assertEquals("score(1);", shadowA.getLastEvaluatedJavascript());
        assertEquals("score(1);", shadowOf(b).getLastEvaluatedJavascript());
        X5WebUtils.onPaused(game);
        // Pause and resume call the page's onHide and onShow only if they exist, so pages without
        // them do not throw.
        assertEquals("window.onHide ? window.onHide() : '';", shadowOf(b).getLastEvaluatedJavascript());
        X5WebUtils.onResumed(game);
        assertEquals("window.onShow ? window.onShow() : '';", shadowOf(b).getLastEvaluatedJavascript());

        // popWithInstanceId removes a view from any position and destroys it; the test does not
        // read its answer.
        page.getX5Bridge().callStaticMethod("com.common.x5.X5WebUtils", "popWithInstanceId", "{\"params\":{\"id\":" + first + "}}");
        assertNull(a.getParent());
        assertTrue(shadowOf(a).wasDestroyCalled());
        // After the first view is removed, pop takes the top remaining view and reports its id.
        assertEquals(second, call("com.common.x5.X5WebUtils", "pop", "{}").getIntValue("id"));
        assertNull(b.getParent());
        assertTrue(shadowOf(b).wasDestroyCalled());
    }

    @Test
    public void imagesCompressUnderTheSizeAndRoundTripBase64() {
        // Each pixel's colour differs by position, so the image does not compress to almost
        // nothing and the size limits below mean something.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, Color.rgb(x * 7 % 256, y * 13 % 256, (x * y) % 256));
            }
        }
        // Size at quality 100, the upper bound the limits below are taken from.
        int full = ImageUtils.bmpToByteArray(bitmap, 100).length;
        // Checks limits from a ninth to a half of full in steps of a ninetieth: for full = 90000
        // that is 10000 to 45000 in steps of 1000, 36 checks.
        for (long max = full / 9; max <= full / 2; max += full / 90) {
            assertTrue(ImageUtils.compressByQuality(bitmap, max, false).length <= max);
        }
        // Encoding to Base64 and decoding back must keep the pixel dimensions of 300 by 200.
        Bitmap back = ImageUtils.base64ToBitmap(ImageUtils.bitmapToBase64(bitmap, full));
        assertEquals(300, back.getWidth());
        assertEquals(200, back.getHeight());
    }
}
