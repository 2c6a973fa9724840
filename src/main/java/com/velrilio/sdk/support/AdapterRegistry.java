/*
 * Process-wide singleton that relays Application activity callbacks to registered listeners and
 * tracks the latest created or resumed activity. registerApplication must run before any events
 * arrive. Listeners can be added at any time, either directly or through register for adapters
 * that implement ActivityLifecycleListener, and each event reaches them in registration order.
 * Save-instance-state is not relayed.
 */
package com.velrilio.sdk.support;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.velrilio.sdk.custom.CustomAdapter;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 把应用的 Activity 生命周期分发给监听者（会话统计、需要生命周期的渠道 adapter），并记录当前 Activity
 */
public class AdapterRegistry {

    public interface ActivityLifecycleListener {
        void onCreate(Activity activity);

        void onStart(Activity activity);

        void onResume(Activity activity);

        void onPause(Activity activity);

        void onStop(Activity activity);

        void onDestroy(Activity activity);
    }

    private static AdapterRegistry instance;

    /**
     * CopyOnWriteArrayList lets a listener add or remove itself during dispatch without a
     * ConcurrentModificationException; each loop walks the snapshot taken when it began.
     */
    private final List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<>();
    private Application application;
    /**
     * Held weakly so an activity can be garbage-collected even if this reference is never cleared.
     */
    private WeakReference<Activity> currentActivity;

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Both creation and resume update the current activity, so after switching back the
            // resumed activity wins.
            currentActivity = new WeakReference<>(activity);
            for (ActivityLifecycleListener listener : listeners) {
                listener.onCreate(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            for (ActivityLifecycleListener listener : listeners) {
                listener.onStart(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = new WeakReference<>(activity);
            for (ActivityLifecycleListener listener : listeners) {
                listener.onResume(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for (ActivityLifecycleListener listener : listeners) {
                listener.onPause(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            for (ActivityLifecycleListener listener : listeners) {
                listener.onStop(activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            //保存状态不分发
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Clears only when the destroyed activity is still the current one, so a newer
            // activity stays recorded.
            if (getCurrentActivity() == activity) {
                currentActivity = null;
            }
            for (ActivityLifecycleListener listener : listeners) {
                listener.onDestroy(activity);
            }
        }
    };

    /**
     * Lazily creates the single instance, taking the lock only while the instance is still null.
     */
    public static AdapterRegistry getInstance() {
        if (instance == null) {
            synchronized (AdapterRegistry.class) {
                if (instance == null) {
                    instance = new AdapterRegistry();
                }
            }
        }
        return instance;
    }

    private AdapterRegistry() {

    }

    public void registerApplication(Application application) {
        // Only the first application is kept and registered; later calls are ignored, so the
        // callbacks are registered just once.
        if (this.application == null) {
            this.application = application;
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    public void addListener(ActivityLifecycleListener listener) {
        // A listener already present by equals is skipped, so one listener receives each event
        // once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 加载或展示中的 adapter：实现了 ActivityLifecycleListener 的渠道 adapter 接收生命周期
     */
    public void register(CustomAdapter adapter) {
        if (adapter instanceof ActivityLifecycleListener) {
            addListener((ActivityLifecycleListener) adapter);
        }
    }

    public void unregister(CustomAdapter adapter) {
        // Removes by equality whether or not the adapter was ever added; an adapter that is not a
        // listener is simply absent, and nothing changes.
        listeners.remove(adapter);
    }

    public Activity getCurrentActivity() {
        return currentActivity != null ? currentActivity.get() : null;
    }
}
