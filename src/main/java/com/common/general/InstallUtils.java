/*
 * Drives an app update download and install requested by the engine. start stores the reply, the
 * URL and a pending flag, then begins at once if installing unknown apps is allowed, or else shows
 * a dialog that opens the permission screen or exits the app. onResume retries once the permission
 * is present. Progress and outcome are pushed to the engine by reusing the stored response with a
 * state code.
 */
package com.common.general;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.alibaba.fastjson.JSONObject;
import com.common.downloader.DownloadInstaller;
import com.common.downloader.DownloadProgressCallBack;

public class InstallUtils {

    private static String downloadUrl = "";
    /**
     * Set by start and cleared by realStart, so each start call begins at most one download.
     */
    private static boolean wantToDownload = false;
    /**
     * Reply from the last start call, reused by every installer callback.
     */
    private static EngineResponse s_response;
    private static DownloadInstaller installer;

    static void realStart() {
        if (downloadUrl.isEmpty() || !wantToDownload) {
            return;
        }
        // Cleared before the installer is built so a later onResume cannot start a second
        // download.
        wantToDownload = false;
        installer = new DownloadInstaller(Utils.getActivity(), downloadUrl, false, new DownloadProgressCallBack() {
            @Override
            public void downloadProgress(int progress) {
                if (s_response != null) {
                    s_response.resetRetValue();
                    // State codes: 0 progress, 1 error with errorMsg, 2 install started, 3 no
                    // install permission.
                    s_response.getRetValue().put("state", 0);
                    s_response.getRetValue().put("progress", progress);
                    Utils.invokeEngine(s_response);
                }
            }

            @Override
            public void downloadException(String errorMsg) {
                if (s_response != null) {
                    s_response.resetRetValue();
                    s_response.getRetValue().put("state", 1);
                    s_response.getRetValue().put("errorMsg", errorMsg);
                    Utils.invokeEngine(s_response);
                }
            }

            @Override
            public void onInstallStart() {
                if (s_response != null) {
                    s_response.resetRetValue();
                    s_response.getRetValue().put("state", 2);
                    Utils.invokeEngine(s_response);
                }
                // Dropped once installing starts, so cancel no longer reaches it.
                installer = null;
            }

            @Override
            public void onNoInstallPermission() {
                if (s_response != null) {
                    s_response.resetRetValue();
                    s_response.getRetValue().put("state", 3);
                    Utils.invokeEngine(s_response);
                }
            }
        });
        installer.start();
    }

    public static void onResume() {
        if (!downloadUrl.isEmpty() && wantToDownload && AppUtils.hasInstallUnKnownApkPermission()) {
            realStart();
        }
    }

    public static void cancel(String engineRequestString) {
        Utils.invokeEngineExpressOnUiThread(engineRequestString, (request, response) -> {
            if (installer != null) {
                // Cancel only switches the installer to download-only, and replies at once.
                installer.setDownloadOnly(true);
            }
            return true;
        });
    }

    public static void start(final String engineRequestString) {
        Utils.invokeEngineExpressOnUiThread(engineRequestString, (request, response) -> {
            s_response = response;
            JSONObject params = request.getParams();
            downloadUrl = params.getString("url");
            wantToDownload = true;
            if (AppUtils.hasInstallUnKnownApkPermission()) {
                realStart();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(Utils.getActivity());
                builder.setTitle("权限获取");
                builder.setMessage("更新应用需要获取安装外部应用权限");
                builder.setPositiveButton("前往获取", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //前往获取权限界面
                        AppUtils.openAllowInstallUnKnownApk();
                    }
                });

                builder.setNegativeButton("退出应用", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining the permission ends the whole process.
                        System.exit(0);
                    }
                });
                builder.create().show();
            }
            // No immediate reply; the stored response is sent later by the installer callbacks.
            return false;
        });
    }
}
