/*
 * Shows a dialog that creates a playlist or renames one in GcUtamaPlaylistDatabase, chosen by the
 * id given to the constructor. Before showing it, the caller must set a DialogListener: a
 * successful save calls onSave with no null check and then dismisses the dialog. On failure, or
 * when the title already exists, a toast is shown and the dialog stays open so the user can change
 * the title.
 */
package com.dalnetor.download.free.lagu.f;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.g.GcUtamaPlaylistDatabase;

public class FdPlaylistDalog extends Dialog {

    private final Context context;
    private DialogListener dialogListener;
    private Resources resources;
    /**
     * Either a playlist id to rename or -1 to create a new playlist.
     */
    private final int id;
    private final GcUtamaPlaylistDatabase mainPlayListDB;

    public FdPlaylistDalog(@NonNull Context context, int id) {
        super(context);
        this.context = context;
        this.id = id;
        // The database helper is built in the constructor, so it is ready before onCreate reads
        // the current title.
        mainPlayListDB = new GcUtamaPlaylistDatabase(context);
    }

    public void setDialogListener(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hdialog_playlist);
        final EditText editTextTitle = findViewById(R.id.editTextTitle);

        resources = context.getResources();
        Button btnClose = findViewById(R.id.close);
        Button btnSave = findViewById(R.id.save);
        // An id of -1 means a new playlist; otherwise the existing title is edited
        if (id != -1) {
            String title = mainPlayListDB.getTitle(id);
            editTextTitle.setText(title);
        }
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title =  editTextTitle.getText().toString();
                // An empty title is ignored: no message, and the dialog stays open.
                if (!title.isEmpty()) {
                    // Renaming skips the duplicate check and shows the success toast whatever
                    // updateTitle does, so a rename can match another playlist's title.
                    if (id != -1) {
                        mainPlayListDB.updateTitle(id, title);
                        showInfo(resources.getString(R.string.ueq_dalog_playlist_success));
                        dialogListener.onSave();
                        dismiss();
                    } else {
                        // Creating checks for an existing title first; for example, a second "Pop"
                        // shows the exists message and nothing is added.
                        if (mainPlayListDB.exists(title)) {
                            showInfo(resources.getString(R.string.x95_dalog_playlist_exists));
                        } else {
                            // The new playlist is stored with an empty string as its second value,
                            // as in FaDilogSelectPlaylis.
                            if (mainPlayListDB.add(title, "")) {
                                showInfo(resources.getString(R.string.ueq_dalog_playlist_success));
                                dialogListener.onSave();
                                dismiss();
                            } else {
                                // When add returns false, the dialog stays open and onSave is not
                                // called.
                                showInfo(resources.getString(R.string.wm4_dalog_playlist_failed));
                            }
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
     * Tells the caller that a playlist was created or renamed, so it can reload its list.
     */
    public interface DialogListener {
        void onSave();
    }
}
