/*
 * Receives download progress from DownloadInstaller, along with failure text and the install
 * outcome, all on the main thread.
 */
package com.common.downloader;

public interface DownloadProgressCallBack {
    void downloadProgress(int progress);

    void downloadException(String errorMsg);

    void onInstallStart();

    void onNoInstallPermission();
}
