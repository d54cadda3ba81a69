package com.dalnetor.download.free.lagu.g;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One table of playlists: a numeric id, a title and a thumb. The id is the playlistId that
 * FePlaylistDataBase keeps with each entry. The file name is prefixed with the package name.
 */
public class GcUtamaPlaylistDatabase extends SQLiteOpenHelper {

    private static final int VERSION = 1;

    public GcUtamaPlaylistDatabase(Context context) {
        super(context, context.getApplicationContext().getPackageName() + "_mainPlaylistDB.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Titles are not unique in the table; callers use exists() before add()
        String CREATE_TABLE_MAINPLAYLIST = "CREATE TABLE " + "mainplaylist" + "(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "title TEXT," +
                "thumb TEXT)";

        db.execSQL(CREATE_TABLE_MAINPLAYLIST);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS mainplaylist");
        onCreate(db);
    }

    /**
     * Returns false when the row could not be inserted.
     */
    public boolean add(String title, String thumb) {
        SQLiteDatabase writeDB = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("thumb", thumb);
        return writeDB.insert("mainplaylist", null, values) != -1;
    }

    public boolean exists(String title) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT id FROM mainplaylist WHERE title = ? LIMIT 1", new String[]{title});
            return cursor != null && cursor.moveToFirst();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * null when there is no playlist with this id.
     */
    public String getTitle(int id) {
        return getValue(id, "title");
    }

    /**
     * null when there is no playlist with this id; "" while the playlist has no thumb yet.
     */
    public String getThumb(int id) {
        return getValue(id, "thumb");
    }

    private String getValue(int id, String column) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT " + column + " FROM mainplaylist WHERE id = ? LIMIT 1",
                    new String[]{String.valueOf(id)});
            if (cursor == null || !cursor.moveToFirst()) return null;
            return cursor.getString(0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public void updateTitle(int id, String title) {
        SQLiteDatabase writeDB = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", title);
        writeDB.update("mainplaylist", values, "id = ?", new String[]{String.valueOf(id)});
    }

    public void updateThumb(int id, String thumb) {
        SQLiteDatabase writeDB = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("thumb", thumb);
        writeDB.update("mainplaylist", values, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Only the playlist row goes; its entries are removed through FePlaylistDataBase.deletePlaylist.
     */
    public void delete(int id) {
        SQLiteDatabase writeDB = this.getWritableDatabase();
        writeDB.execSQL("DELETE FROM mainplaylist WHERE id = ?", new Object[]{id});
    }

    /**
     * Every playlist in insertion order. Every value, id included, is read as a string.
     */
    public ArrayList<HashMap<String, String>> list() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM mainplaylist ORDER BY id ASC", null);
            ArrayList<HashMap<String, String>> wordList = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    map.put("title", cursor.getString(cursor.getColumnIndex("title")));
                    map.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));
                    wordList.add(map);
                    cursor.moveToNext();
                }
            }
            return wordList;
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
