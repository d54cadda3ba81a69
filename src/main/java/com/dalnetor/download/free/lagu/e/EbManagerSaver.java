/*
 * Runs one download from its stored row to a saved file and keeps both the row and the broadcast
 * listeners up to date. start reads the row, marks it running and enqueues the request. simpan
 * then streams the body into a file or a document while recording progress; at the end it either
 * records the finished path or deletes the partial output. stop runs on the caller's thread while
 * simpan runs on OkHttp's, so the two volatile flags settle whether a stop or a finish came first.
 */
package com.dalnetor.download.free.lagu.e;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.dalnetor.download.free.lagu.c.CcNetMod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

/**
 * Downloads one entry of EdSaveDataBase with a single OkHttp call, written on OkHttp's own thread.
 * Every broadcast carries "fileID"; UPDATE adds "downloaded" and "size".
 */
public class EbManagerSaver {

    private final Context context;
    private final String fileID;
    private final EdSaveDataBase downloadDB;
    private Call call;
    /**
     * volatile because stop() and the OkHttp callback thread read and write these flags from
     * different threads.
     */
    private volatile boolean isStop = false, isFinish = false;

    public EbManagerSaver(Context context, String fileID) {
        this.context = context;
        this.fileID = fileID;
        downloadDB = new EdSaveDataBase(context);
    }

    /**
     * Returns at once. A missing entry or a url OkHttp refuses fails here, before any request.
     */
    public void start() {
        context.sendBroadcast(siaran(EhSavingServices.DOWNLOAD_INITIALING));
        HashMap<String, String> map = downloadDB.get(fileID);
        if (map == null) {
            gagal();
            return;
        }
        final String filename = map.get("filename"), savePath = map.get("savePath"),
                treeUri = map.get("treeUri"), mimeType = map.get("mimeType");
        Request request;
        try {
            request = new Request.Builder().url(map.get("url")).build();
        } catch (RuntimeException e) {
            e.printStackTrace();
            gagal();
            return;
        }
        // The row turns to running only after the request is built, so a refused url leaves it
        // marked failed instead.
        downloadDB.updateStatus(fileID, EdSaveDataBase.STATUS_RUN);
        // call is assigned before enqueue, so a stop() from then on can cancel the request.
        call = new CcNetMod(context).builder().build().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                gagal();
            }

            @Override
            public void onResponse(Call call, Response response) {
                simpan(response, filename, savePath, treeUri, mimeType);
            }
        });
    }

    /**
     * Cancels the call and marks the entry stopped. A finished download is left as it is.
     */
    public void stop() {
        if (isFinish) return;
        isStop = true;
        if (call != null) call.cancel();
        downloadDB.updateStatus(fileID, EdSaveDataBase.STATUS_STOP);
        context.sendBroadcast(siaran(EhSavingServices.DOWNLOAD_FAILED));
    }

    /**
     * With a tree URI the file is a new document in that tree, otherwise savePath/filename. A
     * partly written file is removed when the download fails or is stopped.
     */
    private void simpan(Response response, String filename, String savePath, String treeUri, String mimeType) {
        ResponseBody body = response.body();
        // Any non-2xx status counts as a failure. The response is closed here because the try
        // below, whose finally would close it, is never reached.
        if (!response.isSuccessful() || body == null) {
            response.close();
            gagal();
            return;
        }
        long size = body.contentLength();
        // contentLength is -1 when the server sends no length; it is stored as 0 until the final
        // byte count replaces it.
        downloadDB.updateSize(fileID, Math.max(size, 0));
        context.sendBroadcast(siaran(EhSavingServices.DOWNLOAD_RUNNING));

        Uri target = null;
        OutputStream output = null;
        try {
            if (!StringUtils.isEmpty(treeUri)) {
                Uri tree = Uri.parse(treeUri);
                // The picked URI names a tree, not a document; this builds the URI of the tree's
                // root folder so that a child document can be created in it.
                Uri folder = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                target = DocumentsContract.createDocument(context.getContentResolver(), folder, mimeType, filename);
                if (target == null) throw new IOException("createDocument failed");
                output = context.getContentResolver().openOutputStream(target);
                if (output == null) throw new IOException("openOutputStream failed");
            } else {
                File folder = new File(savePath);
                // The result of mkdirs is ignored; a folder that cannot be made shows up as a
                // FileNotFoundException from the stream below, which the catch handles.
                folder.mkdirs();
                File file = new File(folder, filename);
                target = Uri.fromFile(file);
                output = new FileOutputStream(file);
            }

            InputStream input = body.byteStream();
            byte[] buffer = new byte[8192];
            long done = 0, lastDone = 0;
            int lastPersen = -1, n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
                done += n;
                // An update for each new percent, or each 256 KB while the size is unknown.
                int persen = size > 0 ? (int) (done * 100 / size) : -1;
                // With size 1,000,000, the first 8192-byte read gives 0 percent, which differs
                // from -1, so it is reported; the next report comes once done reaches 10,000. With
                // an unknown size, persen stays -1, so reports come every 262,144 bytes.
                if (persen != lastPersen || done - lastDone >= 262144) {
                    lastPersen = persen;
                    lastDone = done;
                    downloadDB.updateProgress(fileID, done);
                    Intent update = siaran(EhSavingServices.DOWNLOAD_UPDATE);
                    update.putExtra("downloaded", done);
                    update.putExtra("size", size);
                    context.sendBroadcast(update);
                }
            }
            output.close();
            // Set to null so that the catch does not close the stream a second time.
            output = null;
            // A stop that arrives after the last read still ends in the catch, so the file is
            // deleted and nothing is recorded as finished.
            if (isStop) throw new IOException("stopped");

            downloadDB.updateProgress(fileID, done);
            if (size <= 0) downloadDB.updateSize(fileID, done);
            downloadDB.updatePath(fileID, target.toString());
            downloadDB.updateStatus(fileID, EdSaveDataBase.STATUS_FINISH);
            isFinish = true;
            context.sendBroadcast(siaran(EhSavingServices.DOWNLOAD_FINISH));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
            // target is null only when createDocument was never reached or returned null. For a
            // file that never opened, delete simply returns false.
            hapus(target);
            gagal();
        } finally {
            response.close();
        }
    }

    /**
     * A stopped download was already marked by stop(), so only a real failure is marked here.
     */
    private void gagal() {
        if (isStop) return;
        downloadDB.updateStatus(fileID, EdSaveDataBase.STATUS_FAILED);
        context.sendBroadcast(siaran(EhSavingServices.DOWNLOAD_FAILED));
    }

    private void hapus(Uri target) {
        if (target == null) return;
        try {
            // The scheme decides how to delete: Uri.fromFile gives file URIs, while createDocument
            // gives content URIs.
            if (StringUtils.equals(target.getScheme(), "file")) {
                new File(target.getPath()).delete();
            } else {
                DocumentsContract.deleteDocument(context.getContentResolver(), target);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Intent siaran(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("fileID", fileID);
        return intent;
    }

}
