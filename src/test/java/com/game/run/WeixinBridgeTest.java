/*
 * End-to-end tests of the WeChat bridge under Robolectric. setUp installs a fake WeChat package
 * signed with the signature the SDK checks for, and registers a provider under the authority the
 * SDK queries. It also serves two PNGs of different sizes from a local HTTP server and then enters
 * the game. Each test calls WeixinUtils with a rising session number and checks the intent or
 * provider query the SDK produced. Where a reply is needed, deliver hands a response bundle to
 * BasicWxActivity and answer decodes what reached the page's hook for that session.
 */
package com.game.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.common.general.Utils;
import com.common.x5.X5WebView;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

// WeChat: each call goes through the page's JS bridge; WeChat is an installed package whose
// entry activity and provider receive what the real SDK sends; its replies come back through BasicWxActivity.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeixinBridgeTest {
    /**
     * The same id is sent in registerApp and expected back in every request line sent to WeChat.
     */
    static final String APP_ID = "wx0123456789abcdef";
    /**
     * Static because Robolectric creates the provider instance itself; it persists across tests,
     * so setUp clears it.
     */
    static final List<String[]> wxQueries = new ArrayList<>();

    /** WeChat's content provider: records what the SDK asks it (launch a mini program, a token). */
    public static class WeChatProvider extends ContentProvider {
        @Override public Cursor query(Uri uri, String[] p, String s, String[] args, String o) {
            // Records the URI and the first four selection arguments joined with "|";
            // Arrays.copyOf pads shorter arrays with nulls, which join prints as "null".
            wxQueries.add(new String[]{uri.toString(), args == null ? null : String.join("|", Arrays.copyOf(args, 4))});
            return null;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The session counter rises with each call, so answer can tell a reply from an older one.
     */
    Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    String base;
    X5WebView webView;
    int session;

    @Before
    public void setUp() throws Exception {
        wxQueries.clear();
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        // Reads the SDK's expected WeChat signature by reflection, so the fake package passes the
        // check requested with checkSignature true.
        java.lang.reflect.Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        wx.signatures = new Signature[]{new Signature((String) sig.get(null))};
        shadowOf(app.getPackageManager()).installPackage(wx);
        // The SDK checks a shared web page's URL on mp.weixin.qq.com unless the app lacks INTERNET; keep the test offline.
        PackageInfo me = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        me.requestedPermissions = Arrays.stream(me.requestedPermissions)
                .filter(p -> !"android.permission.INTERNET".equals(p)).toArray(String[]::new);
        // The flags array runs parallel to the permission list, so it is cleared rather than left
        // out of step with the shortened list.
        me.requestedPermissionsFlags = null;
        // Registers the provider under the authority the SDK queries for launches and tokens.
        Robolectric.buildContentProvider(WeChatProvider.class).create("com.tencent.mm.sdk.comm.provider");

        // Thumb and image differ in size, so assertSize can tell which one reached WeChat.
        byte[] thumb = png(4, 3), img = png(8, 6);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Only /thumb.png returns the 4x3 image; every other path returns the 8x6 one.
            byte[] body = ex.getRequestURI().getPath().equals("/thumb.png") ? thumb : img;
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            // Closing the exchange ends the response, so the SDK's download returns.
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        LaunchTest.agreeAndEnterGame();
        webView = (X5WebView) Utils.getLayout().getChildAt(0);
        // Drains the activities started while entering the game, so sentToWeChat sees only what
        // the SDK starts.
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    @After
    public void tearDown() { if (server != null) server.stop(0); }

    /**
     * Encodes a blank RGB image with the JVM's ImageIO, independent of Android's graphics.
     */
    static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The page calls WeixinUtils.method through the bridge; returns the request's session. */
    int call(String method, String params) {
        // Wraps the params with the new session number, as the page does.
        webView.getX5Bridge().callStaticMethod("com.common.wx.WeixinUtils", method,
                "{\"session\":" + (++session) + ",\"params\":" + params + "}");
        // Idling lets answers posted to the main looper be evaluated before the caller reads them.
        ShadowLooper.idleMainLooper();
        return session;
    }

    /** The page's last answer, if it belongs to the session. */
    JSONObject answer(int forSession) {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Any other evaluated script, such as the back hook, counts as no answer.
        if (js == null || !js.startsWith("__YunYouGameHook__('")) return null;
        try {
            // Strips the hook prefix and the trailing "');" to leave only the Base64 payload.
            String b64 = js.substring("__YunYouGameHook__('".length(), js.length() - "');".length());
            // plain JSON, as the page's JSON.parse reads it (fastjson would resolve or reject a "$ref")
            JSONObject a = new JSONObject(URLDecoder.decode(new String(Base64.getDecoder().decode(b64), "UTF-8"), "UTF-8"));
            // A different session returns null, so a stale answer cannot pass for the current
            // call's answer.
            return a.getInt("session") == forSession ? a : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls up to 100 times every 50 ms, about 5 seconds, idling the main looper each round; fail
     * throws, so the final return is never reached.
     */
    static <T> T await(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            T t = what.get();
            if (t != null) return t;
            Thread.sleep(50);
        }
        fail("nothing arrived");
        return null;
    }

    /** What the SDK hands to WeChat's entry activity: the request bundle, checked for its sender line. */
    Bundle sentToWeChat() throws InterruptedException {
        Intent sent = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", sent.getComponent().getClassName());
        // The request line names this app's id, which shows the SDK sent it after registration.
        assertEquals("weixin://sendreq?appid=" + APP_ID, sent.getStringExtra("_mmessage_content"));
        assertEquals(app.getPackageName(), sent.getStringExtra("_mmessage_appPackage"));
        return sent.getExtras();
    }

    /** WeChat opens the app's BasicWxActivity with a reply or a request, as the SDK's handleIntent expects it. */
    void deliver(Bundle bundle) {
        // A reply is accepted only with the content line, SDK version, sender package and a
        // checksum over those three, computed here with the SDK's own routine.
        String content = "weixin://sendresp?appid=" + APP_ID;
        Intent intent = new Intent(app, BasicWxActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 638067200)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 638067200, "com.tencent.mm"));
        // BasicWxActivity finishes itself once it has passed the intent on, which shows it handled
        // the reply.
        assertTrue(Robolectric.buildActivity(BasicWxActivity.class, intent).create().get().isFinishing());
    }

    int register() {
        return call("registerApp", "{\"appId\":\"" + APP_ID + "\",\"checkSignature\":true}");
    }

    /**
     * These overloads serialize a request or response the same way the SDK does, so deliver can
     * pass it on.
     */
    static Bundle bundle(BaseResp resp) { Bundle b = new Bundle(); resp.toBundle(b); return b; }
    static Bundle bundle(BaseReq req) { Bundle b = new Bundle(); req.toBundle(b); return b; }

    static void assertSize(byte[] jpeg, int w, int h) {
        // Decoding with BitmapFactory needs the native graphics mode set on the class; comparing
        // "WxH" strings gives a readable failure.
        Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(w + "x" + h, bmp.getWidth() + "x" + bmp.getHeight());
    }

    @Test
    public void registerAuthAndLaunchMiniProgramReachWeChatAndTheirRepliesReachThePage() throws Exception {
        // Registration answers at once with an empty retValue object.
        assertEquals(0, answer(register()).optJSONObject("retValue").length());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent registered = broadcasts.get(broadcasts.size() - 1);
        // Registration also broadcasts to WeChat with the register action and this app's id.
        assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER", registered.getAction());
        assertEquals("weixin://registerapp?appid=" + APP_ID, registered.getStringExtra("_mmessage_content"));

        int auth = call("auth", "{\"scope\":\"snsapi_userinfo\",\"state\":\"st-42\",\"checkSignature\":true}");
        SendAuth.Req req = new SendAuth.Req(sentToWeChat());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("st-42", req.state);
        assertNull("auth answers only when WeChat replies", answer(auth));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c0de";
        resp.state = "st-42";
        resp.lang = "zh_CN";
        resp.country = "CN";
        resp.errStr = "ok";
        deliver(bundle(resp));
        JSONObject ret = answer(auth).optJSONObject("retValue");
        assertEquals(0, ret.optInt("errCode"));
        // The page gets the response type 1 for auth, together with every field copied from the
        // reply.
        assertEquals(1, ret.optInt("type"));
        assertEquals("c0de|st-42|zh_CN|CN|ok", String.join("|", ret.optString("code"), ret.optString("state"),
                ret.optString("lang"), ret.optString("country"), ret.optString("errStr")));

        int launch = call("launchMiniProgram", "{\"userName\":\"gh_mini\",\"path\":\"pages/a?x=1\",\"miniprogramType\":2,\"checkSignature\":true}");
        // Mini program launches go through the provider query, not an activity, so the test waits
        // for that query.
        String[] query = await(() -> wxQueries.stream().filter(q -> q[0].endsWith("/launchWXMiniprogram")).findFirst().orElse(null));
        assertEquals(APP_ID + "|gh_mini|pages/a?x=1|2", query[1]);   // appId, userName, path, miniprogramType
        WXLaunchMiniProgram.Resp back = new WXLaunchMiniProgram.Resp();
        back.extMsg = "from-mini";
        deliver(bundle(back));
        // A mini program reply arrives with type 19, and its extMsg is passed on.
        assertEquals(19, answer(launch).optJSONObject("retValue").optInt("type"));
        assertEquals("from-mini", answer(launch).optJSONObject("retValue").optString("extMsg"));

        // retValue also holds the raw reply under "resp", alongside the flattened fields.
        assertEquals("c0de", ret.optJSONObject("resp").optString("code"));
    }

    @Test
    public void shareTextWebAndImageHandTheirFieldsAndImagesToWeChat() throws Exception {
        register();
        call("shareText", "{\"text\":\"你好 game\",\"scene\":1,\"transaction\":\"tx-1\",\"checkSignature\":true}");
        SendMessageToWX.Req text = new SendMessageToWX.Req(sentToWeChat());
        assertEquals(1, text.scene);
        assertEquals("tx-1", text.transaction);
        assertEquals("你好 game", ((WXTextObject) text.message.mediaObject).text);
        // Shared text is also used as the message description.
        assertEquals("你好 game", text.message.description);

        // shareWeb without title, description or thumb answers errCode 100 with a message and
        // sends nothing to WeChat.
        JSONObject noThumb = answer(call("shareWeb", "{\"url\":\"https://game.example/p\"}")).optJSONObject("retValue");
        assertEquals(100, noThumb.optInt("errCode"));
        assertTrue(noThumb.has("errMsg"));
        assertNull(shadowOf(app).getNextStartedActivity());

        int web = call("shareWeb", "{\"url\":\"https://game.example/p\",\"title\":\"T\",\"description\":\"D\",\"thumbUrl\":\""
                + base + "/thumb.png\",\"checkSignature\":true}");
        SendMessageToWX.Req page = new SendMessageToWX.Req(sentToWeChat());
        // With no scene given, the share goes to the session scene.
        assertEquals(SendMessageToWX.Req.WXSceneSession, page.scene);
        assertEquals("https://game.example/p", ((WXWebpageObject) page.message.mediaObject).webpageUrl);
        assertEquals("T", page.message.title);
        assertEquals("D", page.message.description);
        // The thumb URL is downloaded from the local server and reaches WeChat as 4x3 image data.
        assertSize(page.message.thumbData, 4, 3);
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        deliver(bundle(resp));
        // The cancel code from WeChat's reply is passed to the page unchanged.
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, answer(web).optJSONObject("retValue").optInt("errCode"));

        // The main image and its thumb are downloaded separately and keep their own sizes.
        call("shareImage", "{\"imgUrl\":\"" + base + "/img.png\",\"thumbUrl\":\"" + base + "/thumb.png\",\"quality\":80,\"scene\":0,\"checkSignature\":true}");
        SendMessageToWX.Req image = new SendMessageToWX.Req(sentToWeChat());
        assertEquals(0, image.scene);
        assertSize(((WXImageObject) image.message.mediaObject).imageData, 8, 6);
        assertSize(image.message.thumbData, 4, 3);
    }

    @Test
    public void shareMiniProgramHandsItsFieldsAndTheThumbFileToWeChat() throws Exception {
        register();
        // The thumb for a mini program share is read from a local file path, not downloaded.
        java.io.File thumb = new java.io.File(app.getFilesDir(), "thumb.png");
        java.nio.file.Files.write(thumb.toPath(), png(4, 3));
        call("shareMiniProgram", "{\"webpageUrl\":\"https://game.example/old\",\"userName\":\"gh_mini\",\"path\":\"pages/a\",\"miniprogramType\":1,"
                + "\"title\":\"T\",\"description\":\"D\",\"thumbFilepath\":\"" + thumb + "\",\"checkSignature\":true}");
        SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat());
        WXMiniProgramObject mini = (WXMiniProgramObject) req.message.mediaObject;
        assertEquals("https://game.example/old", mini.webpageUrl);
        assertEquals("gh_mini@app", mini.userName);   // the SDK's own spelling of userName and path
        // The path arrives with ".html" appended.
        assertEquals("pages/a.html", mini.path);
        assertEquals(1, mini.miniprogramType);
        assertEquals("T", req.message.title);
        assertEquals("D", req.message.description);
        assertSize(req.message.thumbData, 4, 3);
    }

    @Test
    public void requestsFromWeChatReachTheListenerOrWaitForQueryBaseReq() throws Exception {
        register();
        // Registering a listener answers at once, and later requests of that command type come
        // back under the same session.
        int listener = call("addReqListener", "{\"cmdType\":4}");
        assertNotNull(answer(listener));
        ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
        show.lang = "zh_CN";
        show.country = "CN";
        show.transaction = "tx-show";
        show.message = new WXMediaMessage(new WXTextObject("hi"));
        show.message.title = "T";
        show.message.messageExt = "ext-1";
        // A show-message request of type 4 reaches the listener with its transaction, locale and
        // message fields.
        deliver(bundle(show));
        JSONObject ret = answer(listener).optJSONObject("retValue");
        assertEquals(4, ret.optInt("type"));
        assertEquals("tx-show|zh_CN|CN", String.join("|", ret.optString("transaction"), ret.optString("lang"), ret.optString("country")));
        assertEquals("T", ret.optJSONObject("message").optString("title"));
        assertEquals("ext-1", ret.optJSONObject("message").optString("messageExt"));

        LaunchFromWX.Req launch = new LaunchFromWX.Req();
        launch.messageAction = "act";
        launch.messageExt = "ext-2";
        launch.lang = "en";
        // This launch request is of type 6, not the listened type 4, and is read back later
        // through queryBaseReq.
        deliver(bundle(launch));
        JSONObject pending = answer(call("queryBaseReq", "{}")).optJSONObject("retValue").optJSONObject("req");
        assertEquals(6, pending.optInt("type"));
        assertEquals("act|ext-2|en", String.join("|", pending.optString("messageAction"), pending.optString("messageExt"), pending.optString("lang")));
        // A second query finds no request, so a pending request is handed out only once.
        assertFalse(answer(call("queryBaseReq", "{}")).optJSONObject("retValue").has("req"));
    }
}
