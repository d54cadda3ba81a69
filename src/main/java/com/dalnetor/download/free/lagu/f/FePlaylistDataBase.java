/*
 * Stores playlist membership in SQLite as one row per file added to a playlist, with columns
 * playlistId, fileID, title and thumb, in a database file named after the app's package. Callers
 * add rows, test membership with exists, count and list a playlist's rows, and delete one file or
 * a whole playlist. list and playlist return each row as a map of strings keyed "id", "fileID",
 * "title" and "thumb", and give an empty list when nothing matches.
 */
package com.dalnetor.download.free.lagu.f;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class FePlaylistDataBase extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the existing database file.
     */
    private static final int VERSION = 1;

    public FePlaylistDataBase(Context context) {
        // The file name is the package name followed by "_playlistDB.db", so each app package gets
        // its own database.
        super(context, context.getApplicationContext().getPackageName() + "_playlistDB.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Nothing makes (playlistId, fileID) unique, so the same file can appear twice in one
        // playlist unless the caller checks exists first.
        String CREATE_TABLE_PLAYLIST = "CREATE TABLE " + "playlist" + "(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "playlistId INTEGER," +
                "fileID TEXT," +
                "title TEXT," +
                "thumb TEXT)";

        db.execSQL(CREATE_TABLE_PLAYLIST);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS playlist");
    }

    /**
     * Returns false only when a SQLException is thrown; otherwise it returns true without looking
     * at the row id that insert returns.
     */
    public boolean add(int playlistId, String fileID, String title, String thumb) {
        try {
            SQLiteDatabase readDB = getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("playlistId", playlistId);
            values.put("fileID", fileID);
            values.put("title", title);
            values.put("thumb", thumb);
            readDB.insert("playlist", null, values);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean exists(String fileId, int playlistId) {
        // playlistId goes in as a quoted text literal and fileId is bound; because the column has
        // INTEGER affinity, SQLite compares '5' as the number 5, so playlist 5 still matches.
        String query = "SELECT id FROM playlist WHERE playlistId = '" + playlistId + "' AND fileID = ? LIMIT 1";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(query, new String[]{String.valueOf(fileId)});
            // Any matching row means the file is already in that playlist.
            if (cursor == null || !cursor.moveToFirst()) return false;
            return true;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public int count(int playlistId) {
        // Counts matching rows through the cursor's size; for example, three stored entries for
        // playlist 2 give 3.
        String query = "SELECT id FROM playlist WHERE playlistId = '" + playlistId + "'";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(query, null);
            if (cursor == null) return 0;
            return cursor.getCount();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Removes the file from the given playlist only.
     */
    public void delete(String fileId, String playlistId) {
        SQLiteDatabase writeDB = this.getWritableDatabase();
        // The playlist id is bound as text, and the INTEGER column affinity makes "2" match the
        // stored 2.
        writeDB.execSQL("DELETE FROM playlist WHERE fileID = ? AND playlistId = ?", new Object[]{String.valueOf(fileId), playlistId});
    }

    /**
     * Removes every entry of the playlist, leaving that playlist empty.
     */
    public void deletePlaylist(String playlistId) {
        SQLiteDatabase writeDB = this.getWritableDatabase();
        writeDB.execSQL("DELETE FROM playlist WHERE playlistId = ?", new Object[]{String.valueOf(playlistId)});
    }

    /**
     * No ORDER BY is used, so rows come back in whatever order SQLite returns them; use playlist
     * for a defined order.
     */
    public ArrayList<HashMap<String, String>> list(int playlistId) {
        Cursor cursor = null;
        String query = "SELECT * FROM playlist WHERE playlistId = '" + playlistId + "'";
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(query, null);
            ArrayList<HashMap<String, String>> wordList = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    map.put("fileID", cursor.getString(cursor.getColumnIndex("fileID")));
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

    public ArrayList<HashMap<String, String>> playlist(int playlistId, boolean shuffle) {
        Cursor cursor = null;
        // shuffle orders by random(), giving a new order on each call; otherwise rows come in
        // insertion order by ascending id.
        String query = "SELECT * FROM playlist WHERE playlistId = '" + playlistId + "'" +
                "ORDER BY " + (shuffle ? "random()" : "id ASC");
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(query, null);
            ArrayList<HashMap<String, String>> wordList = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    map.put("fileID", cursor.getString(cursor.getColumnIndex("fileID")));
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
