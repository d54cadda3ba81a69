package com.dalnetor.download.free.lagu.d;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

/**
 * Receives the player notification's buttons (PendingIntent.getService) and hands each on to
 * AfMusicPlayers as a broadcast ACTION_UPDATE with the button's action in the extra "action".
 */
public class DhServiceMpthree extends Service {

    public static final String
            ACTION_PLAY = "com.dalnetor.download.free.ACTION_PLAY",
            ACTION_PAUSE = "com.dalnetor.download.free.ACTION_PAUSE",
            ACTION_NEXT = "com.dalnetor.download.free.ACTION_NEXT",
            ACTION_PREVIOUS = "com.dalnetor.download.free.ACTION_PREVIOUS",
            ACTION_UPDATE = "com.dalnetor.download.free.ACTION_UPDATE";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            Intent update = new Intent(ACTION_UPDATE);
            update.putExtra("action", intent.getAction());
            sendBroadcast(update);
        }
        // nothing runs here: stop until the next button
        stopSelf(startId);
        return Service.START_NOT_STICKY;
    }

}
