/*
 * JPEG-encodes bitmaps, lowering quality until the bytes fit a size cap, and converts between
 * bitmaps and Base64 strings.
 */
package com.common.general;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageUtils {
    // 将Bitmap转为 byte[]
    public static byte[] bmpToByteArray(Bitmap bitmap, int compress) {
        byte[] data;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // compress is the JPEG quality, 0 to 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, compress, output);
        data = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    // 通过压缩质量压缩图片 保持尺寸
    public static byte[] compressByQuality(Bitmap bmp, long maxByteSize, boolean recycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        byte[] data;
        // Full quality already fits, so it is kept as is.
        if (baos.size() <= maxByteSize) {
            data = baos.toByteArray();
        } else {
            baos.reset();
            quality = 0;
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            // If even quality 0 exceeds the cap, the quality-0 bytes are returned anyway as the
            // smallest output available.
            if (baos.size() < maxByteSize) {
                // 二分查找合适的压缩质量
                int start = 0;
                int end = 100;
                int index = 0;
                // Binary search over quality: too large moves end below the probe, fitting moves
                // start above it, and an exact size match stops at once.
                while (start < end) {
                    index = (start + end) / 2;
                    baos.reset();
                    bmp.compress(Bitmap.CompressFormat.JPEG, index, baos);
                    long len = baos.size();
                    if (len == maxByteSize) {
                        break;
                    } else if (len > maxByteSize) {
                        end = index - 1;
                    } else {
                        start = index + 1;
                    }
                }
                // end equals index - 1 only when the last probe was too large, so the buffer holds
                // oversized bytes and is re-encoded at start - 1; otherwise the last probe's bytes
                // are kept.
                if (end == index - 1) {
                    baos.reset();
                    bmp.compress(Bitmap.CompressFormat.JPEG, start - 1, baos);
                }
            }
            data = baos.toByteArray();
        }
        // Recycling happens after all encoding, so the caller must not use the bitmap afterwards
        // when recycle is true.
        if (recycle && !bmp.isRecycled()) {
            bmp.recycle();
        }
        return data;
    }

    public static byte[] compressByQuality(String imgPath) throws IOException {
        Bitmap bmp;
        try (FileInputStream in = new FileInputStream(imgPath)) {
            bmp = BitmapFactory.decodeStream(in);
        }
        // Cap of 32 * 1024 = 32768 bytes; the decoded bitmap is recycled.
        return compressByQuality(bmp, 32 * 1024, true);
    }

    // 将图片转成base64
    public static String bitmapToBase64(Bitmap bitmap, long maxSize) {
        if (bitmap != null) {
            byte[] data = compressByQuality(bitmap, maxSize, true);
            return Base64.encodeToString(data, Base64.DEFAULT);
        }
        return null;
    }

    // 将base64转换成bitmap对象
    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
