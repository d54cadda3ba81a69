package com.dalnetor.download.free.lagu.e;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Questions about the stored downloads, answered from EdSaveDataBase and the files themselves.
 */
public class EfSaveMod {

    private final Context context;
    private final EdSaveDataBase downloadDB;

    public EfSaveMod(Context context) {
        this.context = context;
        downloadDB = new EdSaveDataBase(context);
    }

    public boolean exists(String fileID) {
        return downloadDB.exists(fileID);
    }

    /**
     * The finished file's URI as a string, "file://..." or a "content://" document. Null when
     * there is no entry, it has not finished, or the file is gone.
     */
    public String path(String fileID) {
        HashMap<String, String> map = downloadDB.get(fileID);
        if (map == null) return null;
        String uri = map.get("uri");
        if (!StringUtils.equals(map.get("status"), EdSaveDataBase.STATUS_FINISH) || StringUtils.isEmpty(uri)) return null;
        Uri fileUri = Uri.parse(uri);
        if (StringUtils.startsWith(uri, "file://")) {
            return new File(fileUri.getPath()).exists() ? uri : null;
        }
        // A document is there when its provider still answers for it.
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(fileUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
            return (cursor != null && cursor.moveToFirst()) ? uri : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Whether the new entry can be downloaded: it has a url and a folder, either a tree URI or a
     * save path that exists (or can be made) and is writable. A refused entry is marked failed, so
     * its progress dialog and the Downloads screen say so.
     */
    public boolean validator(String fileID) {
        HashMap<String, String> map = downloadDB.get(fileID);
        if (map == null) return false;
        boolean valid = false;
        if (!StringUtils.isEmpty(map.get("url"))) {
            if (!StringUtils.isEmpty(map.get("treeUri"))) {
                valid = true;
            } else if (!StringUtils.isEmpty(map.get("savePath"))) {
                File folder = new File(map.get("savePath"));
                valid = (folder.isDirectory() || folder.mkdirs()) && folder.canWrite();
            }
        }
        if (!valid) downloadDB.updateStatus(fileID, EdSaveDataBase.STATUS_FAILED);
        return valid;
    }

}
