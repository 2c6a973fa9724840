/*
 * Tracks app foreground sessions from Activity lifecycle callbacks and commits a session_start or
 * session_end point at each boundary. The constructor registers with AdapterRegistry and opens the
 * first session at once; onResume opens a new one when the previous session ended or all
 * activities were destroyed. A session ends when the current screen stops with no switch pending,
 * or when the last tracked activity is destroyed. Screens are compared by simple class name, while
 * activityNames is keyed by each instance's toString.
 */
package com.velrilio.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.czhj.sdk.common.json.JSONSerializer;
import com.velrilio.sdk.ad.AdStatsReporter;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.support.AdapterRegistry;
import com.velrilio.sdk.point.PointEntityWMActive;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SessionTracker implements AdapterRegistry.ActivityLifecycleListener {
    private static volatile SessionTracker instance;
    private int startedActivityCount = 0;
    private boolean isInSession = true;
    private boolean isActivitySwitch = false;
    private boolean needNewSession = false;
    private Map<String, String> activityNames = new HashMap<>();
    private String currentActivityName;
    private long sessionStartTime = 0;
    private String sessionId;

    /**
     * Uses double-checked creation; once the instance exists, the application passed on later
     * calls is ignored.
     */
    public static SessionTracker getInstance(Application application) {
        if (instance == null) {
            synchronized (SessionTracker.class) {
                if (instance == null) {
                    instance = new SessionTracker(application);
                }
            }
        }
        return instance;
    }

    /**
     * Any failure during registration or the first event is logged and not rethrown.
     */
    private SessionTracker(Application app) {
        try {

            AdapterRegistry.getInstance().registerApplication(app);
            AdapterRegistry.getInstance().addListener(this);
            this.sessionStartTime = System.currentTimeMillis();
            this.sessionId = UUID.randomUUID().toString();
            WMLogUtil.i("session_start: " + sessionStartTime + ":" + sessionId);
            createSessionEvent("session_start", sessionId, "0", String.valueOf(sessionStartTime));
        } catch (Throwable e) {
            WMLogUtil.e(e.getMessage());
        }
    }


    @Override
    public void onCreate(Activity activity) {
        // This makes the new screen current before it resumes, and marks the app as in a session
        // without opening a new one.
        String name = activity.getClass().getSimpleName();
        currentActivityName = name;
        activityNames.put(activity.toString(), name);
        isInSession = true;
        isActivitySwitch = false;
    }

    @Override
    public void onStart(Activity activity) {
        startedActivityCount++;
    }

    @Override
    public void onResume(Activity activity) {
        String name = activity.getClass().getSimpleName();
        // A switch is flagged when the resumed screen differs from the current one, as when
        // returning to an earlier screen. A newly created screen is already current from onCreate,
        // so it flags none.
        isActivitySwitch = !name.equals(currentActivityName);
        currentActivityName = activity.getClass().getSimpleName();
        if (!isInSession || needNewSession) {
            needNewSession = false;
            sessionId = UUID.randomUUID().toString();
            sessionStartTime = System.currentTimeMillis();
            isInSession = true;
            WMLogUtil.i("onActivityResumed session_start: " + sessionStartTime + ":" + sessionId);
            createSessionEvent("session_start", sessionId, "0", String.valueOf(sessionStartTime));
        }
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
        startedActivityCount--;
        // 切换前的Activity停止时，切换已完成
        if (!activity.getClass().getSimpleName().equals(currentActivityName)) {
            isActivitySwitch = false;
        }

        // Example: on back navigation from B to A, A resumes and sets the switch flag, and B stops
        // and clears it because B is no longer current. A later stop of A then ends the session,
        // since the current screen counts only with no switch pending or a single tracked
        // activity.
        if (activity.getClass().getSimpleName().equals(currentActivityName) && (!isActivitySwitch || activityNames.size() == 1)) {
            long endTime = System.currentTimeMillis();
            // Duration is whole seconds by integer division, so 2,500 ms reports 2.
            long duration = (endTime - sessionStartTime) / 1000;
            WMLogUtil.i("onActivityStopped session_end: " + endTime + ":" + sessionId + ":" + duration);
            createSessionEvent("session_end", sessionId, String.valueOf(duration), String.valueOf(endTime));
            sessionStartTime = System.currentTimeMillis();
            isInSession = false;
        }
    }


    @Override
    public void onDestroy(Activity activity) {
        // When the last tracked activity is destroyed, any open session is ended. needNewSession
        // then forces onResume to start a fresh one, even if onCreate has meanwhile set
        // isInSession back to true.
        activityNames.remove(activity.toString());
        if (activityNames.size() == 0) {
            if (isInSession) {
                long endTime = System.currentTimeMillis();
                long duration = (endTime - sessionStartTime) / 1000;
                WMLogUtil.i("onActivityDestroyed session_end: " + endTime + ":" + sessionId + ":" + duration);
                createSessionEvent("session_end", sessionId, String.valueOf(duration), String.valueOf(endTime));
                sessionStartTime = System.currentTimeMillis();
                isInSession = false;
            }
        }
        if (activityNames.size() == 0) {
            needNewSession = true;
        }
    }

    /**
     * Builds an active point with the fixed ac_type code, attaches the serialized custom info
     * under custom_info when it is non-empty, and commits it; a serialization failure only drops
     * that option.
     */
    public PointEntityWMActive createSessionEvent(String category, String sessionId, String duration, String timestamp) {
        PointEntityWMActive event = new PointEntityWMActive();
        event.setAc_type("607");
        event.setCategory(category);
        event.setActive_id(sessionId);
        event.setDuration(duration);
        event.setTimestamp(timestamp);

        try {
            if (AdStatsReporter.getInstance().getCustomInfo() != null) {
                String customInfoString = JSONSerializer.Serialize(AdStatsReporter.getInstance().getCustomInfo());
                if (!TextUtils.isEmpty(customInfoString)) {
                    Map<String, String> option = new HashMap<>();
                    option.put("custom_info", customInfoString);
                    event.setOptions(option);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        event.commit();
        return event;
    }
}
