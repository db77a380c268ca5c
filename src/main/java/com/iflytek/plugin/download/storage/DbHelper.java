/*
 * Keeps download progress in an SQLite table keyed by URL, behind one static instance that init
 * creates and getInstance returns. Callers check isExist or isUrlExist and then pick insertData or
 * updateData, because inserting a URL that is already stored hits the primary key and adds
 * nothing. queryData rebuilds a FileInfo, and every write copies all six columns.
 */
package com.iflytek.plugin.download.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.iflytek.plugin.download.entity.FileInfo;

/**
 * 下载记录数据库：表 download_info 每个下载链接一行 FileInfo，暂停的任务据此续传
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "download_plugin.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "download_info";
    private static final String WHERE_URL = "url = ?";

    private static DbHelper sInstance;

    private final Context mAppContext;

    private DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mAppContext = context;
    }

    /**
     * 用应用上下文初始化，同一上下文只打开一次
     */
    public static synchronized void init(Context context) {
        // Contexts are compared by identity: a different Context object closes the open helper and
        // replaces it, while passing the same one again does nothing.
        if (sInstance == null || sInstance.mAppContext != context) {
            if (sInstance != null) {
                sInstance.close();
            }
            sInstance = new DbHelper(context);
        }
    }

    /**
     * init 之前为 null
     */
    public static synchronized DbHelper getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The url primary key allows at most one row per link. length and finished are byte
        // counts, and status is the FileInfo status code.
        db.execSQL("CREATE TABLE " + TABLE + " (url TEXT PRIMARY KEY, file_name TEXT,"
                + " download_dir TEXT, length INTEGER, finished INTEGER, status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 只有第一版
    }

    public boolean isExist(FileInfo info) {
        return isUrlExist(info.getUrl());
    }

    public boolean isUrlExist(String url) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"url"}, WHERE_URL,
                new String[]{url}, null, null, null);
        try {
            // True when at least one row matched. The cursor is closed in finally even if the call
            // throws.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public void insertData(FileInfo info) {
        getWritableDatabase().insert(TABLE, null, toValues(info));
    }

    public void updateData(FileInfo info) {
        // Matches rows by URL. If there is none, nothing is written, so the row must be inserted
        // first.
        getWritableDatabase().update(TABLE, toValues(info), WHERE_URL, new String[]{info.getUrl()});
    }

    public void deleteData(String url) {
        getWritableDatabase().delete(TABLE, WHERE_URL, new String[]{url});
    }

    /**
     * @return 该链接的记录，没有时为 null
     */
    public FileInfo queryData(String url) {
        Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{"file_name", "download_dir", "length", "finished", "status"},
                WHERE_URL, new String[]{url}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Column indexes follow the projection order: 0 file name, 1 directory, 2 length, 3
            // finished, 4 status. The constructor's name taken from the URL is then replaced by
            // the stored one.
            FileInfo info = new FileInfo(url, cursor.getString(1));
            info.setFileName(cursor.getString(0));
            info.setLength(cursor.getLong(2));
            info.setFinished(cursor.getLong(3));
            info.setStatus(cursor.getInt(4));
            return info;
        } finally {
            cursor.close();
        }
    }

    private static ContentValues toValues(FileInfo info) {
        ContentValues values = new ContentValues();
        values.put("url", info.getUrl());
        values.put("file_name", info.getFileName());
        values.put("download_dir", info.getDownloadDir());
        values.put("length", info.getLength());
        values.put("finished", info.getFinished());
        values.put("status", info.getStatus());
        return values;
    }
}
