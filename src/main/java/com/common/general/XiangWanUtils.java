/*
 * Shows a single full-screen web page inside the activity's layout and builds that page's address
 * from manifest values, a caller-supplied user id and device identifiers. init must run first so
 * the pid and key are filled, and checkOpenXiangWan reports whether both were found. openXiangWan
 * first makes sure camera and phone-state permissions are held. Then, through the engine callback,
 * it assembles the signed query and hands it to open. The one web view lives in a static field
 * shared by the lifecycle forwarders and onBack, which tears it down.
 */
package com.common.general;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.common.xiangwan.XiangWanWebview;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public class XiangWanUtils {

    /**
     * The only open web view, or null when none is shown; onResume, onPause and onActivityResult
     * forward to it only while it is set.
     */
    private static XiangWanWebview mWebView = null;

    private static void open(String url) {
        // A second open while a page is showing is ignored, so at most one web view is attached at
        // a time.
        if (mWebView != null) {
            return;
        }
        mWebView = new XiangWanWebview(Utils.getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(params);
        Utils.getLayout().addView(mWebView);
        mWebView.loadUrl(url);
    }

    public static void onResume() {
        if (mWebView != null)
            mWebView.onResume();
    }

    public static void onPause() {
        if (mWebView != null)
            mWebView.onPause();
    }

    /**
     * Detaches the view only when its parent is a ViewGroup; a null or already detached view is
     * left alone.
     */
    static void removeFromParent(View view) {
        if (view != null) {
            ViewParent viewParent = view.getParent();
            if (viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(view);
            }
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mWebView != null)
            mWebView.onActivityResult(requestCode, resultCode, data);
    }

    public static boolean onBack() {
        // Returns true when the back press was used to close the page, and false when nothing was
        // open so the caller can handle it.
        if (mWebView != null) {
            removeFromParent(mWebView);
            mWebView.destroy();
            // Clearing the field lets the next open create a fresh view.
            mWebView = null;
            return true;
        }
        return false;
    }


    private static String mXiangWanPid = "";
    private static String mXiangWanKey = "";

    public static boolean checkOpenXiangWan() {
        // Both values are filled only by init from manifest metadata, so this stays false until
        // init has run and found both keys.
        if(mXiangWanPid.isEmpty() || mXiangWanKey.isEmpty())
            return false;
        return true;
    }

    public static void init() {
        try {
            ApplicationInfo appInfo = Utils.getActivity().getPackageManager()
                    .getApplicationInfo(Utils.getActivity().getPackageName(), PackageManager.GET_META_DATA);
            if(appInfo.metaData != null){
                Set<String> sets = appInfo.metaData.keySet();
                if(sets.contains("XiangWanPid")) {
                    // The pid is read as an integer and turned into text; Bundle.getInt gives 0
                    // when the stored value is not an int.
                    mXiangWanPid = String.valueOf(appInfo.metaData.getInt("XiangWanPid"));
                }
                if(sets.contains("XiangWanKey")) {
                    mXiangWanKey = appInfo.metaData.getString("XiangWanKey","");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("error", "eorr");
        }
    }


    public static String getMEID() {
        TelephonyManager tm = (TelephonyManager) Utils.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String meid = null;
        try {
            // getMeid is looked up by reflection on the runtime TelephonyManager class, and any
            // Throwable, including one wrapped by invoke, is swallowed.
            Method method = tm.getClass()
                    .getDeclaredMethod("getMeid");

            if (method != null) {
                Object invoke = method.invoke(tm);
                if (invoke != null) {
                    meid = (String) invoke;
                }
            }
        } catch (Throwable ex) {
        }
        // Callers get an empty string rather than null, which keeps getXwdeviceid's joined text
        // free of "null".
        if (meid == null) {
            meid = "";
        }
        return meid;
    }

    public static String getDeviceId() {
        TelephonyManager tm = (TelephonyManager) Utils.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * 获取IMEI
     */
    public static String getIMEI(int slotId) {
        // slotId selects the SIM slot passed to getImei; any exception leaves the result as the
        // empty string.
        String imei = "";
        try {
            TelephonyManager telephonyManager;
            telephonyManager = (TelephonyManager) Utils.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            Method method = telephonyManager.getClass().getMethod("getImei", int.class);


            imei = (String) method.invoke(telephonyManager, slotId);



        } catch (Exception e) {
        }
        return imei;
    }

    static String getShowDevice() {
        // From Android Q on, the OAID from AppUtils replaces the IMEI.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return AppUtils.getOAID();
        }

        String imei = getIMEI(0);
        // Slot 1 is tried only when slot 0 gave an empty string.
        if (imei.isEmpty()) {
            imei = getIMEI(1);
        }
        return imei;
    }

    static String getXwdeviceid() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return AppUtils.getOAID();
        }

        String imei1 = getIMEI(0);
        String imei2 = getIMEI(1);
        String meid = getMEID();
        // Example: IMEIs "A" and "" with MEID "M" give "A,,M"; on Q and later only the OAID is
        // returned, without commas.
        return imei1 + "," + imei2 + "," + meid;
    }

    /**
     * Request code passed to requestPermissions when camera or phone-state access is missing.
     */
    static private int REQCODE = 99991;

    /******
     * 参数
     * {"params":{"uid":"test1"},"invokeId" : "1"}
     *****/
    public static void openXiangWan(String engineRequestString) {
        // Below Android M, permissions are granted at install, so the check is skipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            String[] permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_PHONE_STATE
            };

            ArrayList<String> list = new ArrayList<String>();

            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(Utils.getActivity(), permissions[i]) !=
                        PackageManager.PERMISSION_GRANTED) {
                    list.add(permissions[i]);
                }
            }
            // When any permission is missing, the request is shown on the UI thread and the method
            // returns without opening the page, so it has to be called again once access is
            // granted.
            if (list.size() > 0) {
                Utils.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(Utils.getActivity(), list.toArray(new String[0]), REQCODE);
                    }
                });
                return;
            }
        }

        Utils.invokeEngineExpressOnUiThread(engineRequestString, (request, response) -> {
            String uid = request.getParams().getString("uid");
            String url = "https://sdkapi.xiangwanyx.com/Pages/IntegralWall/IW_Awall_adList";
            url += ".aspx?ptype=2";
            url += "&userid=" + uid;
            url += "&pid=" + mXiangWanPid;
            url += "&deviceid=" + getShowDevice();
            // keycode is the lowercased Utils.md5 result over pid, device id, the literal "2", uid
            // and key joined in that order; changing any part or the order changes the value.
            url += "&keycode=" + Utils.md5(mXiangWanPid + getShowDevice() + "2" + uid + mXiangWanKey).toLowerCase();
            url += "&xwdeviceid=" + getXwdeviceid();
            open(url);

            return true;
        });
    }

}
