package com.game.run;

import android.app.Activity;
import android.content.Intent;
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
            Intent iIntent = getIntent();
            WeixinUtils.getAPI().handleIntent(iIntent, this);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        EngineResponse er = WeixinUtils.getEngineResponseWithCmdType(baseReq.getType());
        if (er != null) {
            WeixinUtils.req2JSONObject(baseReq, er);
            WeixinUtils.responseWithCmdType(baseReq.getType());
        } else {
            WeixinUtils.s_baseReq = baseReq;
        }
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        EngineResponse er = WeixinUtils.getEngineResponseWithCmdType(resp.getType());
        if (er != null) {
            JSONObject json = WeixinUtils.resp2JSONObject(resp, er);
            er.getRetValue().put("resp", json.clone());
            WeixinUtils.responseWithCmdType(resp.getType());
        }
        finish();
    }
}
