/*
 * Stores the download queue in SQLite. EcDownloadAdapter reads it, and EbManagerSaver updates one
 * row as a transfer moves on. Each update method rewrites one column of every row that carries the
 * given fileID. Rows come back as maps of column name to text, so numeric columns such as size
 * arrive as digit strings that callers parse. Every reader opens the database, runs one query and
 * closes the cursor in finally.
 */
package com.dalnetor.download.free.lagu.e;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One table of downloads, one row per fileID. status is one of the STATUS_ words below; uri is the
 * finished file ("file://..." or a "content://" document) and stays empty until then. The file name
 * is prefixed with the package name.
 */
public class EdSaveDataBase extends SQLiteOpenHelper {

    /**
     * Raising VERSION runs onUpgrade, which drops the table and every stored download with it.
     */
    private static final int VERSION = 1;

    public static final String
            STATUS_WAIT = "wait",
            STATUS_RUN = "run",
            STATUS_FINISH = "finish",
            STATUS_FAILED = "failed",
            STATUS_STOP = "stop";

    public EdSaveDataBase(Context context) {
        // Using the application context's package name keeps the file name the same, whichever
        // activity or service opens it.
        super(context, context.getApplicationContext().getPackageName() + "_downloadDB.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // size and progress are bytes; size stays 0 until the server tells it.
        String CREATE_TABLE_DOWNLOAD = "CREATE TABLE " + "download" + "(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "fileID TEXT," +
                "filename TEXT," +
                "url TEXT," +
                "savePath TEXT," +
                "treeUri TEXT," +
                "size INTEGER," +
                "progress INTEGER," +
                "status TEXT," +
                "thumb TEXT," +
                "mimeType TEXT," +
                "uri TEXT)";

        db.execSQL(CREATE_TABLE_DOWNLOAD);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: any version change empties the download list.
        db.execSQL("DROP TABLE IF EXISTS download");
        onCreate(db);
    }

    /**
     * A new row waits with no progress. Returns false only when an SQLException is thrown; callers
     * check exists() first, nothing else keeps fileID unique.
     */
    public boolean add(String fileID, String filename, String url, String savePath, String treeUri, long size, String thumb, String mimeType) {
        try {
            // getWritableDatabase reports an open failure with SQLiteException, a subclass of
            // SQLException, which the catch turns into false.
            SQLiteDatabase writeDB = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("fileID", fileID);
            values.put("filename", filename);
            values.put("url", url);
            values.put("savePath", savePath);
            values.put("treeUri", treeUri);
            // size is the caller's estimate and may be 0; EbManagerSaver overwrites it with the
            // response's length.
            values.put("size", size);
            values.put("progress", 0L);
            values.put("status", STATUS_WAIT);
            values.put("thumb", thumb);
            values.put("mimeType", mimeType);
            values.put("uri", "");
            writeDB.insert("download", null, values);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean exists(String fileID) {
        String query = "SELECT id FROM download WHERE fileID = ? LIMIT 1";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // String.valueOf turns a null fileID into the text "null", which is then matched
            // literally.
            cursor = db.rawQuery(query, new String[]{String.valueOf(fileID)});
            // Only whether a first row exists matters; the id that is read is never used.
            if (cursor == null || !cursor.moveToFirst()) return false;
            return true;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Only the row goes; a saved file stays where it is.
     */
    public void delete(String fileID) {
        SQLiteDatabase writeDB = this.getWritableDatabase();
        // Deletes every row with that fileID; an unknown fileID deletes nothing and raises no
        // error.
        writeDB.execSQL("DELETE FROM download WHERE fileID = ?", new Object[]{String.valueOf(fileID)});
    }

    public int count() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT id FROM download", null);
            if (cursor == null) return 0;
            // The count is the number of rows in the cursor, one per stored download.
            return cursor.getCount();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * The fileIDs of every row not finished (waiting, running, failed or stopped).
     */
    public ArrayList<String> stopList() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // In SQL, a row whose status is NULL compares as unknown and is left out, but add
            // always sets a status.
            cursor = db.rawQuery("SELECT fileID FROM download WHERE status <> ?", new String[]{STATUS_FINISH});
            ArrayList<String> idList = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                // moveToFirst has already placed the cursor on the first row, so the loop reads
                // that row before the first moveToNext.
                while (!cursor.isAfterLast()) {
                    idList.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            return idList;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * One row as a map of column name to string value (the same keys as list()), or null when
     * there is none.
     */
    public HashMap<String, String> get(String fileID) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM download WHERE fileID = ? LIMIT 1", new String[]{String.valueOf(fileID)});
            // If several rows share the fileID, LIMIT 1 returns whichever one SQLite finds first.
            if (cursor == null || !cursor.moveToFirst()) return null;
            return row(cursor);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Every row, newest first.
     */
    public ArrayList<HashMap<String, String>> list() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // AUTOINCREMENT ids only grow and are never reused, so sorting by id in descending
            // order puts the latest insert on top.
            cursor = db.rawQuery("SELECT * FROM download ORDER BY id DESC", null);
            ArrayList<HashMap<String, String>> wordList = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    wordList.add(row(cursor));
                    cursor.moveToNext();
                }
            }
            return wordList;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public void updateSize(String fileID, long size) {
        SQLiteDatabase writeDB = this.getWritableDatabase();
        // As with every updater here, a fileID with no row changes nothing and reports nothing.
        writeDB.execSQL("UPDATE download SET size = ? WHERE fileID = ?", new Object[]{size, String.valueOf(fileID)});
    }

    public void updateProgress(String fileID, long progress) {
        SQLiteDatabase writeDB = this.getWritableDatabase();
        writeDB.execSQL("UPDATE download SET progress = ? WHERE fileID = ?", new Object[]{progress, String.valueOf(fileID)});
    }

    public void updateStatus(String fileID, String status) {
        SQLiteDatabase writeDB = this.getWritableDatabase();
        writeDB.execSQL("UPDATE download SET status = ? WHERE fileID = ?", new Object[]{status, String.valueOf(fileID)});
    }

    /**
     * uri is the finished file, see path() of EfSaveMod.
     */
    public void updatePath(String fileID, String uri) {
        SQLiteDatabase writeDB = this.getWritableDatabase();
        writeDB.execSQL("UPDATE download SET uri = ? WHERE fileID = ?", new Object[]{uri, String.valueOf(fileID)});
    }

    private HashMap<String, String> row(Cursor cursor) {
        HashMap<String, String> map = new HashMap<>();
        for (String column : cursor.getColumnNames()) {
            // getString converts INTEGER columns to text, so a size of 4200000 is stored in the
            // map as "4200000".
            map.put(column, cursor.getString(cursor.getColumnIndex(column)));
        }
        return map;
    }

}
