/*
 * Lists the stored playlists as tappable titles inside a selection dialog. Rows come from
 * GcUtamaPlaylistDatabase.list when the adapter is built and again on each refresh. On a tap, the
 * listener is called first and the dialog is dismissed afterwards, so the listener runs while the
 * dialog is still showing.
 */
package com.dalnetor.download.free.lagu.f;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.g.GcUtamaPlaylistDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of playlists in FaDilogSelectPlaylis. A tap hands the playlist id to the listener and
 * closes the dialog.
 */
public class FfPlaylistSelectAdapter extends RecyclerView.Adapter<FfPlaylistSelectAdapter.ViewHolder> {
    /**
     * A snapshot of the table that changes only when refresh replaces it, not when the database
     * itself changes.
     */
    private ArrayList<HashMap<String, String>> list;
    private final GcUtamaPlaylistDatabase mainPlayListDB;
    private final FaDilogSelectPlaylis.SelectListener selectListener;
    private final Dialog dialog;

    public FfPlaylistSelectAdapter(GcUtamaPlaylistDatabase mainPlayListDB, FaDilogSelectPlaylis.SelectListener selectListener, Dialog dialog) {
        this.mainPlayListDB = mainPlayListDB;
        this.selectListener = selectListener;
        this.dialog = dialog;
        this.list = mainPlayListDB.list();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fadapter_select_playlist, parent, false);
        return new ViewHolder(itemView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        private ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> map = list.get(position);
        // The id column is read back as a string, so it is parsed on each bind and captured for
        // the click.
        final int id = Integer.parseInt(map.get("id"));
        holder.title.setText(map.get("title"));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectListener.onSelect(id);
                dialog.dismiss();
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Re-reads every playlist and redraws all rows, with no per-item change events.
     */
    public void refresh() {
        this.list = mainPlayListDB.list();
        notifyDataSetChanged();
    }
}
