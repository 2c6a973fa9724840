/*
 * Receives WeChat SDK callbacks. onCreate hands the launching intent to the shared API object,
 * which calls back onReq or onResp on this activity. Each callback looks up a pending engine
 * response by the message's command type, fills it from the message and triggers its delivery. The
 * activity then finishes, and it also finishes at once if handling the intent throws.
 */
package com.game.run;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.common.general.EngineResponse;
import com.common.wx.WeixinUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class BasicWxActivity extends Activity implements IWXAPIEventHandler {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Passing this as the handler is what routes the parsed message into onReq or onResp
            // below.
            WeixinUtils.getAPI().handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
            // Closes the activity when the intent cannot be handled, since neither callback will
            // then call finish.
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        EngineResponse response = WeixinUtils.getEngineResponseWithCmdType(baseReq.getType());
        if (response != null) {
            WeixinUtils.req2JSONObject(baseReq, response);
            WeixinUtils.responseWithCmdType(baseReq.getType());
        } else {
            // With no pending response for this type, the request is kept in the shared static
            // field instead of being dropped.
            WeixinUtils.s_baseReq = baseReq;
        }
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        EngineResponse response = WeixinUtils.getEngineResponseWithCmdType(resp.getType());
        if (response != null) {
            JSONObject json = WeixinUtils.resp2JSONObject(resp, response);
            // The converted response is nested under the key "resp" in the return value before
            // delivery is triggered on the next line.
            response.getRetValue().put("resp", json.clone());
            WeixinUtils.responseWithCmdType(resp.getType());
        }
        finish();
    }
}
