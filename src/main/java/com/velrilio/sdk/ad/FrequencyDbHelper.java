/*
 * Creates and maintains a single SQLite table named table_frequency that stores one row per
 * record, keyed by an autoincrement _id, with channel, placement, month, day, hour and a timestamp
 * column. A schema version change in either direction drops the table and builds it again, so
 * nothing is migrated between versions.
 */
package com.velrilio.sdk.ad;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 频次控制数据库
 */
public class FrequencyDbHelper extends SQLiteOpenHelper {

    /**
     * Opens the database file wm_frequency.db at schema version 2 with the default cursor factory;
     * raising this number triggers onUpgrade on the next open.
     */
    public FrequencyDbHelper(Context context) {
        super(context, "wm_frequency.db", null, 2);
    }

    /**
     * Runs only when the database file is first created, or when dropAndRecreate calls it, so
     * column changes here reach existing installs only through a version bump.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        final StringBuffer sqlBuffer = new StringBuffer();

        sqlBuffer.append("create table ").append("table_frequency");
        sqlBuffer.append(" (");
        sqlBuffer.append("_id").append(" integer").append(" primary key autoincrement,");
        sqlBuffer.append("channelId").append(" integer,");
        sqlBuffer.append("tbPlacementId").append(" text,");
        sqlBuffer.append("placementId").append(" text,");
        sqlBuffer.append("month").append(" integer,");
        sqlBuffer.append("day").append(" integer,");
        sqlBuffer.append("hour").append(" integer,");
        // The column is spelled tameStamp; any query against this table has to use that exact
        // name.
        sqlBuffer.append("tameStamp").append(" integer)");

        db.execSQL(sqlBuffer.toString());
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.w(FrequencyDbHelper.class.getName(),
                "onUpgrade database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Upgrade keeps no old rows: the table is dropped and rebuilt empty with the current
        // schema.
        dropAndRecreate(db);
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.w(FrequencyDbHelper.class.getName(),
                "onDowngrade database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Downgrade is handled like upgrade, because SQLiteOpenHelper's default onDowngrade throws
        // and the open would fail.
        dropAndRecreate(db);
    }

    private void dropAndRecreate(final SQLiteDatabase db) {
        // IF EXISTS lets the rebuild work even when the table is already gone; onCreate must come
        // after the drop or create table would fail on the existing name.
        db.execSQL("DROP TABLE IF EXISTS table_frequency");
        onCreate(db);
    }

}
