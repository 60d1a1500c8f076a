/*
 * Stores LogBean rows in a single SQLite table in gala_log.db at schema version 1, one column per
 * bean field. Beans are written with insertOrUpdate, either alone or in one transaction through
 * updateAll. They are read back by upload status in id order and pruned by start time, or by
 * upload time for uploaded rows.
 */
package com.rendario.galabasesdk.galalog.log.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 日志数据库（SQLite）
 */
public class LogDataManager extends SQLiteOpenHelper implements LogDataOperator {

    private static final String DB_NAME = "gala_log.db";
    private static final String TABLE = "gala_log";

    public LogDataManager(Context context) {
        // The application context keeps the helper from holding an activity. There is no cursor
        // factory, and the schema version is 1.
        super(context.getApplicationContext(), DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names match the LogBean field names and are read back by name. A new field needs
        // changes here, in insertOrUpdate and in queryAllByUploadStatus.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, logInfo TEXT, extraInfo TEXT,"
                + " ip TEXT, userId TEXT, systemVersion TEXT, gameVersion TEXT, serverId TEXT, serverName TEXT,"
                + " packageTag TEXT, startTime INTEGER, endTime INTEGER, uploadTime INTEGER, tag INTEGER,"
                + " logLevel INTEGER, uploadStatus INTEGER, networkType INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void clear() {
        // Deletes every row, whatever its upload status.
        getWritableDatabase().delete(TABLE, null, null);
    }

    @Override
    public void insertOrUpdate(LogBean logBean) {
        ContentValues values = new ContentValues();
        values.put("logInfo", logBean.logInfo);
        values.put("extraInfo", logBean.extraInfo);
        values.put("ip", logBean.ip);
        values.put("userId", logBean.userId);
        values.put("systemVersion", logBean.systemVersion);
        values.put("gameVersion", logBean.gameVersion);
        values.put("serverId", logBean.serverId);
        values.put("serverName", logBean.serverName);
        values.put("packageTag", logBean.packageTag);
        values.put("startTime", logBean.startTime);
        values.put("endTime", logBean.endTime);
        values.put("uploadTime", logBean.uploadTime);
        values.put("tag", logBean.tag);
        values.put("logLevel", logBean.logLevel);
        values.put("uploadStatus", logBean.uploadStatus);
        values.put("networkType", logBean.networkType);
        SQLiteDatabase db = getWritableDatabase();
        // A positive id marks a stored row, which is updated by id with every column overwritten.
        // Otherwise the bean is inserted and receives the generated id, so a second call updates
        // the row instead of duplicating it.
        if (logBean.id > 0) {
            db.update(TABLE, values, "id = ?", new String[]{String.valueOf(logBean.id)});
        } else {
            // insertOrThrow throws SQLException on failure instead of returning -1, so write
            // errors reach the caller.
            long id = db.insertOrThrow(TABLE, null, values);
            logBean.id = id;
        }
    }

    @Override
    public void deleteRecordsBeforeDate(long time) {
        // Removes rows of any status whose startTime is strictly before time.
        getWritableDatabase().delete(TABLE, "startTime < ?", new String[]{String.valueOf(time)});
    }

    @Override
    public void deleteUploadedRecordBeforeDate(long time) {
        // Only uploaded rows with uploadTime before time are removed; ready and delayed rows stay.
        getWritableDatabase().delete(TABLE, "uploadStatus = ? AND uploadTime < ?",
                new String[]{String.valueOf(LogBean.STATUS_UPLOADED), String.valueOf(time)});
    }

    @Override
    public List<LogBean> queryAllByUploadStatus(int uploadStatus, int limit) {
        List<LogBean> list = new ArrayList<>();
        // Rows come back in id order, oldest first. A limit of 0 or less means no limit, which
        // covers the documented -1. The cursor is closed by try-with-resources.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, "uploadStatus = ?",
                new String[]{String.valueOf(uploadStatus)}, null, null, "id",
                limit > 0 ? String.valueOf(limit) : null)) {
            while (cursor.moveToNext()) {
                LogBean bean = new LogBean();
                // getColumnIndexOrThrow throws if a column is missing, so a schema change without
                // an upgrade fails here.
                bean.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                bean.logInfo = cursor.getString(cursor.getColumnIndexOrThrow("logInfo"));
                bean.extraInfo = cursor.getString(cursor.getColumnIndexOrThrow("extraInfo"));
                bean.ip = cursor.getString(cursor.getColumnIndexOrThrow("ip"));
                bean.userId = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
                bean.systemVersion = cursor.getString(cursor.getColumnIndexOrThrow("systemVersion"));
                bean.gameVersion = cursor.getString(cursor.getColumnIndexOrThrow("gameVersion"));
                bean.serverId = cursor.getString(cursor.getColumnIndexOrThrow("serverId"));
                bean.serverName = cursor.getString(cursor.getColumnIndexOrThrow("serverName"));
                bean.packageTag = cursor.getString(cursor.getColumnIndexOrThrow("packageTag"));
                bean.startTime = cursor.getLong(cursor.getColumnIndexOrThrow("startTime"));
                bean.endTime = cursor.getLong(cursor.getColumnIndexOrThrow("endTime"));
                bean.uploadTime = cursor.getLong(cursor.getColumnIndexOrThrow("uploadTime"));
                bean.tag = cursor.getInt(cursor.getColumnIndexOrThrow("tag"));
                bean.logLevel = cursor.getInt(cursor.getColumnIndexOrThrow("logLevel"));
                bean.uploadStatus = cursor.getInt(cursor.getColumnIndexOrThrow("uploadStatus"));
                bean.networkType = cursor.getInt(cursor.getColumnIndexOrThrow("networkType"));
                list.add(bean);
            }
        }
        return list;
    }

    @Override
    public void updateAll(List<LogBean> logBeans) {
        SQLiteDatabase db = getWritableDatabase();
        // All writes share one transaction, because getWritableDatabase inside insertOrUpdate
        // returns this same database. If any write throws, none of them are committed.
        db.beginTransaction();
        try {
            for (LogBean logBean : logBeans) {
                insertOrUpdate(logBean);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
