/*
 * Builds the absolute path of the SDK's private data folder inside the app's internal files
 * directory.
 */
package com.velrilio.sdk.utils;

import com.czhj.sdk.common.ClientMetadata;

import java.io.File;

/**
 * SDK 的私有数据目录（配置文件等）
 */
public class FileUtil {
    private static final String DATA_DIR = "velrilio";

    public static String getDataDirPath() {
        return ClientMetadata.getInstance().getContext().getFilesDir().getAbsolutePath() + File.separator + DATA_DIR;
    }
}
