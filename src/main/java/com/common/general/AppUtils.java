/*
 * Static helpers for the unknown-sources install permission and a device identifier, each taking
 * its context from Utils.getActivity().
 */
package com.common.general;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class AppUtils {

    // 是否有安装未知来源应用的权限
    public static boolean hasInstallUnKnownApkPermission() {
        // Below API 26, installing from unknown sources is not a per-app permission, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Utils.getActivity().getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    // 打开本应用的"安装未知应用"设置页
    public static void openAllowInstallUnKnownApk() {
        Uri packageUri = Uri.parse("package:" + Utils.getActivity().getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        // Started from the activity itself, so no NEW_TASK flag is needed.
        Utils.getActivity().startActivity(intent);
    }

    // 没有可用的OAID SDK，这里返回设备的Android ID
    public static String getOAID() {
        return Settings.Secure.getString(Utils.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
