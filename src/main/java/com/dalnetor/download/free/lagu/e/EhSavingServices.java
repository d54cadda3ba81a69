/*
 * Runs as an unbound Android service that keeps one EbManagerSaver per file ID, driven only by
 * start intents that carry an action and a "fileID" extra. onCreate prepares the download database
 * and an empty map of running managers, and onStartCommand sends DOWNLOAD_START to start and
 * DOWNLOAD_STOP to stop. The map lives only in this service instance, so stop can only reach
 * managers that start created here.
 */
package com.dalnetor.download.free.lagu.e;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class EhSavingServices extends Service {

    private EdSaveDataBase downloadDB;
    /**
     * Running managers keyed by file ID; start replaces any earlier entry, so each ID maps to at
     * most one manager.
     */
    private HashMap<String, EbManagerSaver> listDownload;

    /**
     * onStartCommand acts only on DOWNLOAD_START and DOWNLOAD_STOP.
     */
    public static String
            DOWNLOAD_START = "DOWNLOAD_START",
            DOWNLOAD_STOP = "DOWNLOAD_STOP",

            DOWNLOAD_INITIALING = "DOWNLOAD_INITIALING",
            DOWNLOAD_RUNNING = "DOWNLOAD_RUNNING",
            DOWNLOAD_UPDATE = "DOWNLOAD_UPDATE",
            DOWNLOAD_FINISH = "DOWNLOAD_FINISH",
            DOWNLOAD_FAILED = "DOWNLOAD_FAILED";

    private EhSavingServices context;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is reached only through
        // startService intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = EhSavingServices.this;
        downloadDB = new EdSaveDataBase(context);
        listDownload = new HashMap<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, a null action, or a missing or empty "fileID" extra makes the call do
        // nothing.
        if (intent != null) {
            if (intent.getAction() != null) {
                String action = intent.getAction();
                String fileID = intent.getStringExtra("fileID");
                if (fileID != null && !fileID.isEmpty()) {
                    if (StringUtils.equals(action, DOWNLOAD_START)) start(fileID);
                    if (StringUtils.equals(action, DOWNLOAD_STOP)) stop(fileID);
                }

            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed, so
        // managers held in the map are not restored.
        return Service.START_NOT_STICKY;
    }

    /**
     * Starting an ID that is already running first stops and drops the old manager, so a repeated
     * start restarts the work instead of running two copies.
     */
    private void start(String fileID) {
        if (listDownload.get(fileID) != null) {
            EbManagerSaver m = listDownload.get(fileID);
            if (m != null) m.stop();
            listDownload.remove(fileID);
        }

        EbManagerSaver manager = new EbManagerSaver(context, fileID);
        manager.start();
        listDownload.put(fileID, manager);
    }

    /**
     * With no running manager for the ID, stopping falls back to deleting that ID's stored record
     * from the download database, if one exists.
     */
    private void stop(final String fileID) {
        EbManagerSaver manager = listDownload.get(fileID);
        if (manager != null) {
            manager.stop();
            listDownload.remove(fileID);
        } else {
            if (downloadDB.exists(fileID)) downloadDB.delete(fileID);
        }
    }

}
