/*
 * Bridges engine requests, given as JSON strings, to the WeChat Open SDK for registration, login,
 * sharing and mini-program launch. Each public entry point runs on the UI thread and parses an
 * EngineRequest. Where an SDK reply is expected, it parks the matching EngineResponse in
 * s_responses under the SDK command type, and responseWithCmdType later sends it and usually drops
 * it. The app id and signature flag sit in static fields read by getAPI, which builds a fresh
 * IWXAPI on each call, so they must be set before sending. req2JSONObject and resp2JSONObject
 * flatten SDK objects into a response's return value.
 */
package com.common.wx;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONObject;
import com.common.general.EngineRequest;
import com.common.general.EngineResponse;
import com.common.general.ImageUtils;
import com.common.general.Utils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.FileInputStream;

public final class WeixinUtils {

    /**
     * A stored SDK request; queryBaseReq hands it to the engine once and then clears it.
     */
    public static BaseReq s_baseReq;

    /**
     * Pending responses keyed by SDK command type, one slot per type, so a new request of a type
     * replaces the one waiting. For example, shareText, shareImage, shareWeb and shareMiniProgram
     * all use COMMAND_SENDMESSAGE_TO_WX, so only the latest share is answered.
     */
    private static SparseArray<EngineResponse> s_responses = new SparseArray<>();
    private static String s_appId;
    /**
     * Read by getAPI together with s_appId; false until set.
     */
    private static boolean s_checkSignature;

    public static void addReqListener(String engineRequestString) {
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            EngineRequest request = new EngineRequest(engineRequestString);
            EngineResponse response = request.createResponse();
            // The caller picks the command type this response answers; it is sent to the engine at
            // once and also kept for later replies.
            int cmdType = request.getParams().getIntValue("cmdType");
            s_responses.put(cmdType, response);
            Utils.invokeEngine(response);
        });
    }

    /**
     * Unlike registerApp, leaves the signature flag as it was and sends no engine response.
     */
    public static void register(String appId) {
        s_appId = appId;
        getAPI().registerApp(s_appId);
    }

    public static void registerApp(String engineRequestString) {
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            EngineRequest request = new EngineRequest(engineRequestString);
            s_appId = request.getParams().getString("appId");
            // getBooleanValue gives false when the key is absent.
            s_checkSignature = request.getParams().getBooleanValue("checkSignature");
            getAPI().registerApp(s_appId);
            Utils.invokeEngine(request.createResponse());
        });
    }

    public static void auth(String engineRequestString) {
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            EngineRequest request = new EngineRequest(engineRequestString);
            EngineResponse response = request.createResponse();
            // Parked before sending so the login reply can be matched by COMMAND_SENDAUTH; nothing
            // goes to the engine here.
            s_responses.put(ConstantsAPI.COMMAND_SENDAUTH, response);

            SendAuth.Req req = new SendAuth.Req();

            req.scope = request.getParams().getString("scope");
            // A missing or empty scope falls back to snsapi_userinfo.
            if (req.scope == null || req.scope.isEmpty()) {
                req.scope = "snsapi_userinfo";
            }
            req.state = request.getParams().getString("state");
            // Must come before getAPI, which reads the app id and signature flag this updates.
            checkRegisteredAppParams(request.getParams().getString("appId"), request.getParams().getBooleanValue("checkSignature"));
            getAPI().sendReq(req);
        });
    }


    public static void shareImage(String engineRequestString) {
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            EngineRequest request = new EngineRequest(engineRequestString);
            EngineResponse response = request.createResponse();
            s_responses.put(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, response);

            int quality = request.getParams().getIntValue("quality");
            // The callback treats urls[0] as the thumbnail and urls[1] as the full image, matching
            // the order passed in, and swaps them into sendImageMessage's argument order.
            Utils.downloadImgAsync(new String[]{request.getParams().getString("thumbUrl"),
                    request.getParams().getString("imgUrl")}, (urls, exception) -> {
                if (exception != null) {
                    // Looks up whichever share response is pending at callback time, which is the
                    // one stored above unless another share replaced it.
                    getEngineResponseWithCmdType(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX).getRetValue().put("exception", exception);
                    responseWithCmdType(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX);
                } else {
                    sendImageMessage(urls[1], quality, urls[0], request);
                }
            });
        });
    }

    public static void shareText(String engineRequestString) {
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            EngineRequest request = new EngineRequest(engineRequestString);
            EngineResponse response = request.createResponse();
            s_responses.put(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, response);

            WXTextObject textObject = new WXTextObject();
            textObject.text = request.getParams().getString("text");
            WXMediaMessage mediaMessage = new WXMediaMessage();
            mediaMessage.mediaObject = textObject;
            mediaMessage.description = textObject.text;
            sendWXRequest(mediaMessage, request);
        });
    }


    public static void shareWeb(String engineRequestString) {
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            EngineRequest request = new EngineRequest(engineRequestString);
            EngineResponse response = request.createResponse();
            s_responses.put(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, response);

            // Only the key's presence is checked. Without it the request fails at once with
            // errCode 100, and no download is attempted.
            if (!request.getParams().containsKey("thumbUrl")) {
                Log.i("Wx", "thumbUrl 不能为空");
                response.resetRetValue();
                response.getRetValue().put("errMsg", "thumbUrl 不能为空");
                response.getRetValue().put("errCode", 100);
                Utils.invokeEngine(response);
                return;
            }

            Utils.downloadImgAsync(new String[]{request.getParams().getString("thumbUrl")}, (urls, exception) -> {
                if (exception != null) {
                    // Download errors go under "errMsg" here, whereas the image and mini-program
                    // paths use "exception".
                    getEngineResponseWithCmdType(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX).getRetValue().put("errMsg", exception);
                    responseWithCmdType(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX);
                } else {
                    sendWebMessage(request, urls[0]);
                }
            });
        });
    }

    public static void shareMiniProgram(String engineRequestString) {
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            EngineRequest request = new EngineRequest(engineRequestString);
            EngineResponse response = request.createResponse();
            s_responses.put(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, response);
            // The thumbnail is a local file path read directly, with no download, and it may be
            // absent.
            sendMiniProgram(request, request.getParams().getString("thumbFilepath"));
        });
    }

    public static void launchMiniProgram(String engineRequestString) {
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            EngineRequest request = new EngineRequest(engineRequestString);
            EngineResponse response = request.createResponse();
            s_responses.put(ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM, response);

            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = request.getParams().getString("userName");
            req.path = request.getParams().getString("path");
            req.miniprogramType = request.getParams().getIntValue("miniprogramType");


            // openId and transaction are set only when present, so the SDK request keeps its own
            // defaults otherwise.
            if (request.getParams().containsKey("openId")) {
                req.openId = request.getParams().getString("openId");
            }

            if (request.getParams().containsKey("transaction")) {
                req.transaction = request.getParams().getString("transaction");
            }


            checkRegisteredAppParams(request.getParams().getString("appId"), request.getParams().getBooleanValue("checkSignature"));
            getAPI().sendReq(req);
        });
    }

    public static void queryBaseReq(String engineRequestString) {
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            EngineRequest request = new EngineRequest(engineRequestString);
            EngineResponse response = request.createResponse();

            // Null when nothing is stored; clearing it afterwards means a second query returns
            // null until a new request is stored.
            response.getRetValue().put("req", s_baseReq);
            s_baseReq = null;
            Utils.invokeEngine(response);
        });
    }


    public static void openWXApp() {
        getAPI().openWXApp();
    }

    public static boolean isWXAppInstalled() {
        return getAPI().isWXAppInstalled();
    }

    public static void checkRegisteredAppParams(String appId, boolean checkSignature) {
        // A null or empty appId keeps the previous one. checkSignature is always overwritten, so a
        // request without the flag turns checking off.
        if (appId != null && !appId.isEmpty()) {
            s_appId = appId;
        }

        s_checkSignature = checkSignature;
    }


    public static void responseWithCmdType(int cmdType) {
        EngineResponse response = getEngineResponseWithCmdType(cmdType);
        // An unknown type is ignored. After sending, a non-persistent response is removed, so the
        // next reply of that type finds nothing; a persistent one stays for further replies.
        if (response == null)
            return;
        Utils.invokeEngine(response);
        if (!response.getPersistent()) {
            s_responses.remove(cmdType);
        }
    }


    public static EngineResponse getEngineResponseWithCmdType(int cmdType) {
        return s_responses.get(cmdType);
    }

    public static IWXAPI getAPI() {
        // A new IWXAPI is created on each call from the current static settings, so changes made
        // by checkRegisteredAppParams apply from the next call.
        return WXAPIFactory.createWXAPI(getActivity(), s_appId, s_checkSignature);
    }


    public static JSONObject req2JSONObject(BaseReq baseReq, EngineResponse response) {
        // The return value is reset first so fields from an earlier reply on a reused response do
        // not linger.
        response.resetRetValue();
        JSONObject json = response.getRetValue();
        json.put("transaction", baseReq.transaction);
        json.put("openId", baseReq.openId);
        json.put("type", baseReq.getType());
        // Only three request types add extra fields; any other type carries just transaction,
        // openId and type. Each cast relies on getType matching the subclass.
        if (baseReq.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
            ShowMessageFromWX.Req req = (ShowMessageFromWX.Req) baseReq;
            json.put("lang", req.lang);
            json.put("country", req.country);
            json.put("message", mediaMessage2JSONObject(req.message));
        } else if (baseReq.getType() == ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX) {
            GetMessageFromWX.Req req = (GetMessageFromWX.Req) baseReq;
            json.put("username", req.username);
            json.put("lang", req.lang);
            json.put("country", req.country);
        } else if (baseReq.getType() == ConstantsAPI.COMMAND_LAUNCH_BY_WX) {
            LaunchFromWX.Req req = (LaunchFromWX.Req) baseReq;
            json.put("messageAction", req.messageAction);
            json.put("messageExt", req.messageExt);
            json.put("lang", req.lang);
            json.put("country", req.country);
        }
        return json;
    }

    public static JSONObject mediaMessage2JSONObject(WXMediaMessage mediaMessage) {
        if (mediaMessage == null)
            return null;
        JSONObject json = new JSONObject();
        json.put("sdkVer", mediaMessage.sdkVer);
        json.put("title", mediaMessage.title);
        json.put("description", mediaMessage.description);
        json.put("mediaTagName", mediaMessage.mediaTagName);
        json.put("messageAction", mediaMessage.messageAction);
        json.put("messageExt", mediaMessage.messageExt);
        json.put("type", mediaMessage.getType());

        if (mediaMessage.thumbData != null) {
            // Thumbnail bytes are Base64-encoded without line breaks so they fit in one JSON
            // string.
            json.put("thumbData", new String(Base64.encode(mediaMessage.thumbData, Base64.NO_WRAP)));
        }
        return json;
    }

    public static JSONObject resp2JSONObject(BaseResp baseResp, EngineResponse response) {
        response.resetRetValue();
        JSONObject json = response.getRetValue();
        json.put("errCode", baseResp.errCode);
        json.put("errStr", baseResp.errStr);
        json.put("transaction", baseResp.transaction);
        json.put("openId", baseResp.openId);
        json.put("type", baseResp.getType());
        // Extra fields are added for subscribe messages, mini-program launch, both business views
        // and login, where code and state come back.
        if (baseResp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
            SubscribeMessage.Resp resp = (SubscribeMessage.Resp) baseResp;
            json.put("templateID", resp.templateID);
            json.put("scene", resp.scene);
            json.put("action", resp.action);
            json.put("reserved", resp.reserved);
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            WXLaunchMiniProgram.Resp resp = (WXLaunchMiniProgram.Resp) baseResp;
            json.put("extMsg", resp.extMsg);
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW) {
            WXOpenBusinessView.Resp resp = (WXOpenBusinessView.Resp) baseResp;
            json.put("extMsg", resp.extMsg);
            json.put("businessType", resp.businessType);
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_WEBVIEW) {
            WXOpenBusinessWebview.Resp resp = (WXOpenBusinessWebview.Resp) baseResp;
            json.put("resultInfo", resp.resultInfo);
            json.put("businessType", resp.businessType);
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            json.put("code", resp.code);
            json.put("state", resp.state);
            json.put("url", resp.url);
            json.put("lang", resp.lang);
            json.put("country", resp.country);
        }
        return json;
    }


    private static Activity getActivity() {
        return Utils.getActivity();
    }

    private static void initSendMessageToWXReq(SendMessageToWX.Req req, EngineRequest request) {
        if (request.getParams().containsKey("transaction")) {
            req.transaction = request.getParams().getString("transaction");
        }

        if (request.getParams().containsKey("scene")) {
            // scene defaults to WXSceneSession when the request gives none.
            req.scene = request.getParams().getInteger("scene");
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }

        if (request.getParams().containsKey("userOpenId")) {
            req.userOpenId = request.getParams().getString("userOpenId");
        }

        if (request.getParams().containsKey("openId")) {
            req.openId = request.getParams().getString("openId");
        }
    }

    private static void sendWXRequest(WXMediaMessage mediaMessage, EngineRequest request) {
        // Order matters: fields go on the request first, then the app settings are updated, then
        // getAPI builds the client from them.
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = mediaMessage;
        initSendMessageToWXReq(req, request);
        checkRegisteredAppParams(request.getParams().getString("appId"), request.getParams().getBooleanValue("checkSignature"));
        getAPI().sendReq(req);
    }

    private static void sendImageMessage(String imgUrl, int quality, String thumbUrl, EngineRequest request) {
        try {
            Bitmap imgBitmap;
            // The image is decoded from a local file path, and the stream is closed by
            // try-with-resources before encoding.
            try (FileInputStream in = new FileInputStream(imgUrl)) {
                imgBitmap = BitmapFactory.decodeStream(in);
            }
            WXImageObject imageObject = new WXImageObject(ImageUtils.bmpToByteArray(imgBitmap, quality));
            WXMediaMessage mediaMessage = new WXMediaMessage();
            mediaMessage.mediaObject = imageObject;
            // Recycled only after its bytes were taken at the caller's quality.
            imgBitmap.recycle();

            if (thumbUrl != null) {
                mediaMessage.thumbData = ImageUtils.compressByQuality(thumbUrl);
            }

            sendWXRequest(mediaMessage, request);
        } catch (Exception e) {
            getEngineResponseWithCmdType(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX).getRetValue().put("exception", e.getLocalizedMessage());
            responseWithCmdType(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX);
        }

    }

    private static void sendWebMessage(EngineRequest request, String thumbUrl) {
        try {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = request.getParams().getString("url");
            WXMediaMessage mediaMessage = new WXMediaMessage(webpage);

            mediaMessage.title = request.getParams().getString("title");
            mediaMessage.description = request.getParams().getString("description");
            // The downloaded thumbnail is compressed by ImageUtils; a failure lands in the catch
            // below.
            mediaMessage.thumbData = ImageUtils.compressByQuality(thumbUrl);
            sendWXRequest(mediaMessage, request);
        } catch (Exception e) {
            getEngineResponseWithCmdType(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX).getRetValue().put("exception", e.getLocalizedMessage());
            responseWithCmdType(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX);
        }
    }


    private static void sendMiniProgram(EngineRequest engineRequest, String thumbPath) {
        try {
            WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
            miniProgramObj.webpageUrl = engineRequest.getParams().getString("webpageUrl"); // 兼容低版本的网页链接
            miniProgramObj.miniprogramType = engineRequest.getParams().getIntValue("miniprogramType");// 正式版:0，测试版:1，体验版:2
            miniProgramObj.userName = engineRequest.getParams().getString("userName");     // 小程序原始id
            miniProgramObj.path = engineRequest.getParams().getString("path");            //小程序页面路径
            WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
            msg.title = engineRequest.getParams().getString("title");
            msg.description = engineRequest.getParams().getString("description");

            // The thumbnail is optional; when given, it is encoded at quality 100 and its bitmap
            // recycled afterwards.
            if (thumbPath != null) {
                Bitmap imgBitmap;
                try (FileInputStream in = new FileInputStream(thumbPath)) {
                    imgBitmap = BitmapFactory.decodeStream(in);
                }
                msg.thumbData = ImageUtils.bmpToByteArray(imgBitmap, 100);
                imgBitmap.recycle();
            }
            sendWXRequest(msg, engineRequest);
        } catch (Exception e) {
            getEngineResponseWithCmdType(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX).getRetValue().put("exception", e.getLocalizedMessage());
            responseWithCmdType(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX);
        }
    }
}
