/*
 * Keeps a per-day log of ad impressions in SQLite and answers whether an ad source has reached its
 * daily, hourly or minimum-interval cap. record inserts one row per impression and first deletes
 * rows whose month or day differ from the new entry, so the table holds a single day. isLimited
 * counts that day's rows for one channel and placement pair. Both methods are synchronized on the
 * single instance and share one FrequencyDbHelper. The helper is built from ClientMetadata's
 * context, which must exist before the first getInstance call.
 */
package com.velrilio.sdk.ad;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.czhj.sdk.common.ClientMetadata;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.models.FreEntity;

/**
 * 频次控制：记录每个广告源的展示（table_frequency），按天、小时和间隔秒数限制
 */
public class FrequencyManager {
    /**
     * Created lazily by getInstance under a class-level lock.
     */
    private static FrequencyManager instance;
    private FrequencyDbHelper dbHelper;

    public static FrequencyManager getInstance() {
        if (null == instance) {
            synchronized (FrequencyManager.class) {
                if (null == instance) {
                    instance = new FrequencyManager();
                }
            }
        }
        return instance;
    }

    private FrequencyManager() {
        dbHelper = new FrequencyDbHelper(ClientMetadata.getInstance().getContext());
    }

    /**
     * 记录一次展示，并删除今天以前的记录
     */
    public synchronized void record(FreEntity entity) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Purging by the incoming entry's month and day: an entry for month 3, day 15 deletes
            // every row with month not 3 or day not 15, so the first impression of a new day
            // clears the previous day's counts.
            db.delete("table_frequency", "month != ? or day != ?", new String[]{String.valueOf(entity.getMonth()), String.valueOf(entity.getDay())});
            ContentValues values = new ContentValues();
            values.put("channelId", entity.getChannelId());
            values.put("tbPlacementId", entity.getTbPlacementId());
            values.put("placementId", entity.getPlacementId());
            values.put("month", entity.getMonth());
            values.put("day", entity.getDay());
            values.put("hour", entity.getHour());
            // The column is named tameStamp; isLimited selects and sorts by the same name, so both
            // places must change together.
            values.put("tameStamp", entity.getTimeStamp());
            db.insert("table_frequency", null, values);
        } catch (Throwable e) {
            WMLogUtil.e("frequency record error: " + e.getMessage());
        }
    }

    /**
     * 广告源是否超过频次限制（当天次数、当前小时次数、距上次展示的秒数），限制为 0 时不限
     */
    public synchronized boolean isLimited(AdStrategy adStrategy) {
        // All three caps at zero or below means unlimited, so the database is never opened.
        if (adStrategy.getFrequencyDay() <= 0 && adStrategy.getFrequencyHour() <= 0 && adStrategy.getFrequencySecs() <= 0) {
            return false;
        }
        // now supplies the month, day, hour and timestamp that the query and the checks below
        // compare against.
        FreEntity now = new FreEntity(adStrategy.getChannelId(), adStrategy.getWmPlacementId(), adStrategy.getPlacementId());
        String where = "channelId = ? and tbPlacementId = ? and placementId = ? and month = ? and day = ?";
        String[] args = new String[]{String.valueOf(now.getChannelId()), now.getTbPlacementId(), now.getPlacementId(),
                String.valueOf(now.getMonth()), String.valueOf(now.getDay())};
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query("table_frequency", new String[]{"hour", "tameStamp"}, where, args, null, null, "tameStamp desc");
            // Every row matched for today counts toward the daily cap; hourCount keeps only rows
            // whose hour equals now's hour.
            int dayCount = cursor.getCount();
            int hourCount = 0;
            long lastTime = 0;
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) == now.getHour()) {
                    hourCount++;
                }
                lastTime = Math.max(lastTime, cursor.getLong(1));
            }
            WMLogUtil.d(WMLogUtil.TAG, "frequency " + adStrategy.getName() + ":" + dayCount + ":" + hourCount + ":" + lastTime);
            if (adStrategy.getFrequencyDay() > 0 && dayCount >= adStrategy.getFrequencyDay()) {
                return true;
            }
            if (adStrategy.getFrequencyHour() > 0 && hourCount >= adStrategy.getFrequencyHour()) {
                return true;
            }
            // Example: frequencySecs 30, last impression at 1,000,000 ms, now at 1,020,000 ms
            // gives a 20,000 ms gap, below 30,000, so the source is limited; with no rows lastTime
            // stays 0 and never limits.
            return adStrategy.getFrequencySecs() > 0 && lastTime > 0 && now.getTimeStamp() - lastTime < adStrategy.getFrequencySecs() * 1000L;
        } catch (Throwable e) {
            // Any database error falls through to the final return false, so the source is treated
            // as not limited.
            WMLogUtil.e("frequency query error: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
}
