/*
 * Builds ad-flow points, lets callers add fields, and batches committed points for upload. report
 * creates a PointEntityWind from the request and ad source, applies the optional ExtraCallback,
 * then commits. commit serializes the point into a shared pending list, and send posts the whole
 * list as one JSON array to the log URL. A batch goes out when it reaches the configured maximum
 * or when the delay started by its first point expires, whichever comes first, and both methods
 * synchronize on the class.
 */
package com.velrilio.sdk.support;

import android.os.Handler;
import android.os.Looper;

import com.czhj.volley.VolleyError;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.ad.AdStrategy;
import com.velrilio.sdk.ad.JsonRequester;
import com.velrilio.sdk.ad.SdkConfigManager;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.point.PointEntityBase;
import com.velrilio.sdk.point.PointEntityWind;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 打点：按请求和广告源生成 PointEntityWind，调用方补充字段后提交；
 * 提交的点按配置的条数和间隔批量 POST 到日志服务（SdkConfigManager 的 log 地址）。
 */
public class PointReporter {

    public interface ExtraCallback {
        void onAddExtra(Object point);
    }

    /**
     * Guarded by the class lock through the synchronized commit and send.
     */
    private static final List<JSONObject> pendingPoints = new ArrayList<>();
    /**
     * Bound to the main looper, so a timed send runs on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            send();
        }
    };

    public static void report(String category, WindMillAdRequest request, ExtraCallback callback) {
        report(category, request, null, callback);
    }

    public static void report(String category, WindMillAdRequest request, AdStrategy adStrategy, ExtraCallback callback) {
        PointEntityWind point = createPoint(category, request, adStrategy);
        if (callback != null) {
            callback.onAddExtra(point);
        }
        point.commit();
    }

    /**
     * 错误打点
     *
     * @param subCategory 出错的阶段：load / ready / play
     * @param subCode     渠道的错误码
     */
    public static void report(String category, String subCategory, WindMillAdRequest request, AdStrategy adStrategy,
                              int errorCode, String subCode, String message, ExtraCallback callback) {
        PointEntityWind point = createPoint(category, request, adStrategy);
        point.setSub_category(subCategory);
        point.setError_code(String.valueOf(errorCode));
        point.setSub_error_code(subCode);
        point.setError_message(message);
        if (callback != null) {
            callback.onAddExtra(point);
        }
        point.commit();
    }

    private static PointEntityWind createPoint(String category, WindMillAdRequest request, AdStrategy adStrategy) {
        PointEntityWind point = new PointEntityWind();
        point.setCategory(category);
        // Either argument may be null; its group of fields is then left unset.
        if (request != null) {
            point.setPlacement_id(request.getPlacementId());
            point.setAdtype(String.valueOf(request.getAdType()));
            point.setLoad_id(request.getLoadId());
        }
        if (adStrategy != null) {
            point.setAggr_channel_id(String.valueOf(adStrategy.getChannelId()));
            point.setAggr_appid(adStrategy.getAppId());
            point.setAggr_placement_id(adStrategy.getPlacementId());
            point.setEcpm(adStrategy.getECpm());
            point.setGroup_id(adStrategy.getStrategyId());
            point.setRule_id(adStrategy.getRuleId());
        }
        return point;
    }

    /**
     * 提交一个点：达到单次最大条数立即发送，否则等发送间隔到达后发送
     */
    public static synchronized void commit(PointEntityBase point) {
        try {
            pendingPoints.add(point.toJSONObject());
        } catch (Exception e) {
            // A point that fails to serialize is logged and dropped without touching the queue or
            // the timer.
            WMLogUtil.e(e.getMessage());
            return;
        }
        // Example: with a maximum of 10, the tenth queued point sends at once, cancelling the
        // timer started by the first.
        if (pendingPoints.size() >= SdkConfigManager.getInstance().getMaxSendLogRecords()) {
            send();
        } else if (pendingPoints.size() == 1) {
            handler.postDelayed(sendTask, SdkConfigManager.getInstance().getSendLogInterval() * 1000L);
        }
    }

    private static synchronized void send() {
        // Removing the pending task first stops a second send for a batch already flushed by size.
        handler.removeCallbacks(sendTask);
        if (pendingPoints.isEmpty()) {
            return;
        }
        String body = new JSONArray(pendingPoints).toString();
        // The list is cleared before the request, so a failed upload is only logged and those
        // points are not retried.
        pendingPoints.clear();
        JsonRequester.send(SdkConfigManager.getInstance().getLogUrlWithParams(), body, new JsonRequester.RequestCallback() {
            @Override
            public void onSuccess() {
                WMLogUtil.d(WMLogUtil.TAG, "------------sendLog------------onSuccess");
            }

            @Override
            public void onError(VolleyError error) {
                WMLogUtil.e("------------sendLog------------onError:" + error.getMessage());
            }
        });
    }
}
