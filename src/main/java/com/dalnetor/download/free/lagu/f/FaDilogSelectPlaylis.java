/*
 * Shows a dialog that lists playlists through FfPlaylistSelectAdapter and lets the user create a
 * new playlist by typing a title. The caller sets a SelectListener and then shows the dialog;
 * onCreate hands that listener and the dialog itself to the adapter. A successful save adds the
 * playlist to GcUtamaPlaylistDatabase and reloads the adapter so the new entry appears at once.
 */
package com.dalnetor.download.free.lagu.f;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.g.GcUtamaPlaylistDatabase;

public class FaDilogSelectPlaylis extends Dialog {

    private final Context context;
    private Resources resources;
    private GcUtamaPlaylistDatabase mainPlayListDB;
    private FfPlaylistSelectAdapter adapterSelectPlaylist;

    public FaDilogSelectPlaylis(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Set this before the dialog is first shown: onCreate passes the value the field holds at that
     * moment to the adapter, so a later call to setSelectListener does not reach it.
     */
    private SelectListener selectListener;

    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.idialog_select_playlist);

        resources = context.getResources();
        mainPlayListDB = new GcUtamaPlaylistDatabase(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);

        final EditText editText = findViewById(R.id.editText);
        Button btn_save = findViewById(R.id.save);

        // The adapter receives the dialog itself as well as the shared database and listener.
        adapterSelectPlaylist = new FfPlaylistSelectAdapter(mainPlayListDB, selectListener, this);
        recyclerView.setAdapter(adapterSelectPlaylist);

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String textEdit = editText.getText().toString();
                // An empty title is ignored without any message.
                if (!textEdit.isEmpty()) {
                    // A title already in the database shows the exists message, and nothing is
                    // added.
                    if (mainPlayListDB.exists(textEdit)) {
                        showInfo(resources.getString(R.string.x95_dalog_playlist_exists));
                    } else {
                        // The new playlist is stored with an empty string as its second value.
                        if (mainPlayListDB.add(textEdit, "")) {
                            showInfo(resources.getString(R.string.ueq_dalog_playlist_success));
                            // Reloading makes the new playlist appear in the open list without
                            // reopening the dialog.
                            adapterSelectPlaylist.refresh();
                        } else {
                            showInfo(resources.getString(R.string.wm4_dalog_playlist_failed));
                        }
                    }
                }
            }
        });
    }

    private void showInfo(String str) {
        Toast.makeText(context, str, Toast.LENGTH_LONG).show();
    }

    /**
     * Receives the adapter position of the playlist the user picked.
     */
    public interface SelectListener {
        void onSelect(int position);
    }
}
