/*
 * Downloads an APK over HTTP on a background thread into the app's internal files directory and
 * then, unless download-only mode is set, opens it in the system installer. start() spawns the
 * thread and download() streams the body, posting percent progress as it goes. install() runs on
 * the main thread through mHandler, and so does every callback. Any exception from the download,
 * including a non-200 status, is reported once through downloadException, and no install is then
 * attempted. On Android O and later without install permission, install() reports
 * onNoInstallPermission instead and may also open the unknown-sources settings page.
 */
package com.common.downloader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载APK并调起安装，进度与结果通过DownloadProgressCallBack在主线程回调。
 */
public class DownloadInstaller {
    private final Context mContext;
    private final String mDownloadApkUrl;
    private final boolean mIsForceGrantUnKnowSource;
    private final DownloadProgressCallBack mCallBack;
    /**
     * Bound to the main looper, so all callbacks and install() run on the UI thread while
     * download() runs on the worker thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the caller's thread sets it and the download thread reads it after
     * download() returns, so a change made before the download finishes still takes effect.
     */
    private volatile boolean mDownloadOnly = false;

    public DownloadInstaller(Context context, String downloadApkUrl, boolean isForceGrantUnKnowSource, DownloadProgressCallBack callBack) {
        mContext = context;
        mDownloadApkUrl = downloadApkUrl;
        mIsForceGrantUnKnowSource = isForceGrantUnKnowSource;
        mCallBack = callBack;
    }

    // 只下载不安装
    public void setDownloadOnly(boolean downloadOnly) {
        mDownloadOnly = downloadOnly;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File apk = download();
                    if (!mDownloadOnly) {
                        mHandler.post(() -> install(apk));
                    }
                } catch (Exception e) {
                    final String msg = e.toString();
                    mHandler.post(() -> mCallBack.downloadException(msg));
                }
            }
        }).start();
    }

    private File download() throws Exception {
        // Only a 200 response is accepted; any other status becomes an exception that start()
        // turns into downloadException.
        HttpURLConnection conn = (HttpURLConnection) new URL(mDownloadApkUrl).openConnection();
        conn.setConnectTimeout(10 * 1000);
        conn.setReadTimeout(10 * 1000);
        int responseCode = conn.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new Exception("http " + responseCode);
        }
        File dir = new File(mContext.getFilesDir(), "download");
        dir.mkdirs();
        // The target is always files/download/update.apk, so each download overwrites the previous
        // file.
        File apk = new File(dir, "update.apk");
        // getContentLength returns -1 when the length is unknown; progress then stays at 0 for the
        // whole download.
        long total = conn.getContentLength();
        long done = 0;
        int lastProgress = -1;
        try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(apk)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
                done += len;
                // Computed in long so that done*100 cannot overflow for files above about 21 MB.
                // Example: 4,096,000 of 8,192,000 bytes gives 50.
                final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                // Posts only when the whole percent changes, about one post per percent instead of
                // one per 8 KB chunk.
                if (progress != lastProgress) {
                    lastProgress = progress;
                    mHandler.post(() -> mCallBack.downloadProgress(progress));
                }
            }
        } finally {
            conn.disconnect();
        }
        return apk;
    }

    private void install(File apk) {
        // canRequestPackageInstalls exists only from API 26; older versions go straight to the
        // installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mContext.getPackageManager().canRequestPackageInstalls()) {
            if (mIsForceGrantUnKnowSource) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + mContext.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
            // Reported whether or not the settings page was opened; the install is not retried
            // after the user grants permission.
            mCallBack.onNoInstallPermission();
            return;
        }
        // The authority must match a FileProvider declared as <package>.fileprovider whose paths
        // cover files/download, otherwise getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because mContext may not be an Activity, and the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mCallBack.onInstallStart();
        mContext.startActivity(intent);
    }
}
