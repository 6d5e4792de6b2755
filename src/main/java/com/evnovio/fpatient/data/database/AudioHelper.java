/*
 * Keeps a small SQLite table that maps a server media URL to a local file path. insert and clear
 * each open a writable database and close it again. getAudioByUrl looks up a path by URL and
 * returns null when none is stored. The helper from newInstance uses the table name as the
 * database file name.
 */
package com.evnovio.fpatient.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AudioHelper extends SQLiteOpenHelper {

    public static AudioHelper newInstance(Context context) {
        // The table name is also the database name here, at version 1.
        return new AudioHelper(context, TABLE_NAME, null, 1);
    }

    protected static final String TABLE_NAME = "download_audio";

    protected static final String COLUMN_URL = "web_url";
    protected static final String COLUMN_PATH = "local_path";
    protected static final String COLUMN_ID = "id";

    public AudioHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because id is an INTEGER PRIMARY KEY, SQLite fills it from the rowid; insert never
        // supplies it.
        String sql_create = "create table if not exists " + TABLE_NAME + "(" + COLUMN_ID
                + " integer primary key,"
                + COLUMN_URL + " varchar," + COLUMN_PATH + " varchar)";
        db.execSQL(sql_create);
    }

    /**
     * Does nothing, so a higher version passed to the constructor leaves the existing table as it
     * is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 添加一条缓存记录
     * 
     * @param url 媒体文件在服务器上的地址
     * @param path 媒体文件在本地的磁盘地址
     */
    public void insert(String url, String path) {
        // Nothing checks for an existing URL, so inserting the same URL twice leaves two rows.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put(COLUMN_URL, url);
        value.put(COLUMN_PATH, path);
        db.insert(TABLE_NAME, null, value);
        db.close();
    }

    protected Cursor query(SQLiteDatabase db, String[] columns, String selection,
            String[] selectionArgs) {
        return db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
    }

    /**
     * 清空本地缓存记录
     */
    public void clear() {
        String sql_delete = "DELETE FROM " + TABLE_NAME + ";";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql_delete);
        db.close();
    }

    /**
     * 根据记录服务端地址，获取本地文件路径
     * 
     * @param url 服务端地址
     * @return 本地文件路径
     */
    public String getAudioByUrl(String url) {
        // Stays null when no row matches, which tells callers the URL has no local file.
        String p = null;
        SQLiteDatabase db = getReadableDatabase();
         Cursor cur = query(db, new String[] {COLUMN_URL, COLUMN_PATH},
                 COLUMN_URL + "=?", new String[] {url});
        if (cur != null){
            if(cur.getCount() > 0){   
                 if(cur.moveToFirst()) {
                     // Only the first row is read; if one URL has several rows, there is no ORDER
                     // BY, so SQLite decides which path comes back.
                     p = cur.getString(cur.getColumnIndex(COLUMN_PATH));
                   }
             }
            cur.close();    
        }
        return p;
    }
}
