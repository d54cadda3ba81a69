/*
 * Shows each playlist as a card with its thumbnail, title, and rename and delete buttons, using
 * rows read from GcUtamaPlaylistDatabase. Rename opens FdPlaylistDalog for the row's id and
 * reloads the list after a save. Delete removes the playlist row and its entries, then reloads.
 * Tapping the card first offers the interstitial from the shared ad helper and opens FbPlaylist
 * only when none was shown. Every change reloads the whole list through refresh rather than
 * updating single rows.
 */
package com.dalnetor.download.free.lagu.g;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.d.DaAdmobAd;
import com.dalnetor.download.free.lagu.d.DiTulisanDraw;
import com.dalnetor.download.free.lagu.d.DjWarnaGenerator;
import com.dalnetor.download.free.lagu.f.FbPlaylist;
import com.dalnetor.download.free.lagu.f.FdPlaylistDalog;
import com.dalnetor.download.free.lagu.f.FePlaylistDataBase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the playlists. Each row is a map with the keys "id", "title" and "thumb", as built by
 * GcUtamaPlaylistDatabase.list.
 */
public class GbUtamaPlaylistAdapter extends RecyclerView.Adapter<GbUtamaPlaylistAdapter.ViewHolder> {
    /**
     * Replaced by refresh but never edited in place; bound positions index into it.
     */
    private ArrayList<HashMap<String, String>> list;
    private final Activity activity;
    private final DaAdmobAd adSakti;
    private final GcUtamaPlaylistDatabase mainPlayListDB;
    private final DjWarnaGenerator colorGen;

    public GbUtamaPlaylistAdapter(Activity activity, DaAdmobAd adSakti, GcUtamaPlaylistDatabase mainPlayListDB) {
        this.activity = activity;
        this.adSakti = adSakti;
        this.mainPlayListDB = mainPlayListDB;
        this.list = mainPlayListDB.list();
        colorGen = DjWarnaGenerator.MATERIAL;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gadapter_playlist, parent, false);
        return new ViewHolder(itemView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final ImageView thumb, rename, delete;
        private final TextView title;

        private ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            rename = itemView.findViewById(R.id.rename);
            delete = itemView.findViewById(R.id.delete);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> map = list.get(position);
        // Row maps hold the id as a string, so this parse gives the int that the dialog, the
        // delete calls and the intent need.
        final int id = Integer.parseInt(map.get("id"));
        String thumb = map.get("thumb");

        holder.title.setText(map.get("title"));

        // Same placeholder as FcPlaylistAdapters: a random-coloured 86x86 shape
        int color = colorGen.getRandomColor();
        // A colour is taken from the generator on each bind, so the placeholder is rebuilt every
        // time the row is shown.
        DiTulisanDraw shape = DiTulisanDraw.builder()
                .beginConfig()
                .width(86)
                .height(86)
                .endConfig()
                .buildRoundRect("", color, 10);

        // A playlist gets its thumb from the first file added to it; until then the shape shows
        if (thumb != null && !thumb.isEmpty()) {
            // If Glide rejects the request with an IllegalArgumentException, the row falls back to
            // the same shape as an empty thumb.
            try {
                RequestOptions options = new RequestOptions()
                        .override(86, 86)
                        .centerCrop()
                        .placeholder(shape)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                // The 86x86 override matches the placeholder size, and ALL caches both the source
                // and the resized image on disk.
                Glide.with(activity).load(thumb).apply(options).into(holder.thumb);
            } catch (IllegalArgumentException e) {
                holder.thumb.setImageDrawable(shape);
            }
        } else {
            // A recycled row may still have a load running for an earlier playlist
            Glide.with(activity).clear(holder.thumb);
            holder.thumb.setImageDrawable(shape);
        }

        holder.rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's real id is passed, so the dialog works on this playlist; the list
                // reloads only when onSave is called.
                FdPlaylistDalog dalog = new FdPlaylistDalog(activity, id);
                dalog.setDialogListener(new FdPlaylistDalog.DialogListener() {
                    @Override
                    public void onSave() {
                        refresh();
                    }
                });
                dalog.show();
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The playlist and all of its entries go
                mainPlayListDB.delete(id);
                // FePlaylistDataBase keys entries by the id as a string, hence String.valueOf.
                // Both deletes run at once, with no confirmation step.
                new FePlaylistDataBase(activity).deletePlaylist(String.valueOf(id));
                // Reloading after both deletes removes the row from the screen straight away.
                refresh();
            }
        });

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When showInterstitial returns true, the ad takes this tap and the playlist does
                // not open.
                if (!adSakti.showInterstitial()) {
                    // FbPlaylist reads the id as a string
                    Intent intent = new Intent(activity, FbPlaylist.class);
                    intent.putExtra("playlistId", String.valueOf(id));
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Re-reads the table and redraws every row. Rename and delete here call it, and so does
     * GaUtamaPlaylist on resume and after a new playlist is saved.
     */
    public void refresh() {
        this.list = mainPlayListDB.list();
        notifyDataSetChanged();
    }
}
