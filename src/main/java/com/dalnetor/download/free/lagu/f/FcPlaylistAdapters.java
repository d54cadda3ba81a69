/*
 * Feeds a RecyclerView with the entries of one playlist, read from FePlaylistDataBase as maps with
 * "fileID", "title" and "thumb" keys. Each row shows the title, the file ID and either a
 * Glide-loaded thumbnail or a rounded coloured placeholder with a play icon. Tapping the thumbnail
 * opens AfMusicPlayers for that one track, and tapping the card opens AjViewMusic. Both are gated
 * by the interstitial ad. The delete button removes the entry from this playlist and reloads the
 * whole snapshot through refresh.
 */
package com.dalnetor.download.free.lagu.f;

import android.app.Activity;
import android.content.Context;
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
import com.dalnetor.download.free.lagu.a.AfMusicPlayers;
import com.dalnetor.download.free.lagu.a.AjViewMusic;
import com.dalnetor.download.free.lagu.d.DaAdmobAd;
import com.dalnetor.download.free.lagu.d.DiTulisanDraw;
import com.dalnetor.download.free.lagu.d.DjWarnaGenerator;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("ALL")
public class FcPlaylistAdapters extends RecyclerView.Adapter<FcPlaylistAdapters.ViewHolder> {
    /**
     * A snapshot of the database rows taken in the constructor; it changes only when refresh
     * replaces it.
     */
    private ArrayList<HashMap<String, String>> list;
    private final Context context;
    private final DaAdmobAd adSakti;
    private final FePlaylistDataBase playlistDB;
    private final String playlistId;
    /**
     * Stays null when the context is not an Activity; it is used only to run the slide
     * transitions.
     */
    private Activity activity;
    private final DjWarnaGenerator colorGen;

    public FcPlaylistAdapters(Context context, DaAdmobAd adSakti, FePlaylistDataBase playlistDB, String playlistId) {
        this.context = context;
        this.adSakti = adSakti;
        this.playlistDB = playlistDB;
        this.playlistId = playlistId;
        this.list = playlistDB.list(Integer.parseInt(playlistId));

        colorGen = DjWarnaGenerator.MATERIAL;

        // A failed cast is caught, so the adapter still works with a non-Activity context and
        // simply skips the transition animations.
        try {
            this.activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dadapter_playlist, parent, false);
        return new ViewHolder(itemView);
    }

    /**
     * Holds the row views; the private constructor means only onCreateViewHolder creates holders.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final ImageView thumb, play, delete;
        private final TextView title, info;

        private ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            info = itemView.findViewById(R.id.info);
            play = itemView.findViewById(R.id.play);
            delete = itemView.findViewById(R.id.delete);
            // bringToFront raises the delete and thumbnail views above their siblings in the
            // parent so they draw on top and receive the taps.
            delete.bringToFront();
            thumb.bringToFront();
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> map = list.get(position);
        final String fileID = map.get("fileID");
        final String title = map.get("title");
        final String thumb = map.get("thumb");

        holder.title.setText(title);
        holder.info.setText(fileID);

        // A new random colour is picked on every bind, so a row's placeholder colour can change
        // when it scrolls back into view or after refresh.
        int color = colorGen.getRandomColor();
        // An 86 by 86 rounded rectangle with empty text, used both as Glide's placeholder and as
        // the fallback image.
        DiTulisanDraw shape = DiTulisanDraw.builder()
                .beginConfig()
                .width(86)
                .height(86)
                .endConfig()
                .buildRoundRect("", color, 10);

        // With a thumbnail URL, the play icon is hidden and the image is loaded; with an empty
        // one, the placeholder and play icon are shown.
        if (!thumb.isEmpty()) {
            try {
                holder.play.setVisibility(View.GONE);
                // The image is resized to 86 by 86 to match the placeholder and center-cropped,
                // and DiskCacheStrategy.ALL caches both the source and the resized result.
                RequestOptions options = new RequestOptions()
                        .override(86, 86)
                        .centerCrop()
                        .placeholder(shape)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(context).load(thumb).apply(options).into(holder.thumb);
            } catch (IllegalArgumentException e) {
                holder.thumb.setImageDrawable(shape);
                holder.play.setVisibility(View.VISIBLE);
            }
        } else {
            holder.play.setVisibility(View.VISIBLE);
            holder.thumb.setImageDrawable(shape);
        }

        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adSakti.showInterstitial()) {
                    // The player gets one track through the "fileId", "thumbnailUrl" and "title"
                    // extras, unlike the playlist launch, which passes "playlistId".
                    Intent intent = new Intent(context, AfMusicPlayers.class);
                    intent.putExtra("fileId", fileID);
                    intent.putExtra("thumbnailUrl", thumb);
                    intent.putExtra("title", title);
                    context.startActivity(intent);
                    if (activity != null) activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry leaves this playlist only. The whole list is then reloaded.
                playlistDB.delete(fileID, playlistId);
                refresh();
            }
        });

        // The card tap opens the detail screen, keyed by the "fileID" extra.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adSakti.showInterstitial()) {
                    Intent detailIntent = new Intent(context, AjViewMusic.class);
                    detailIntent.putExtra("fileID", fileID);
                    context.startActivity(detailIntent);
                    if (activity != null) activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Rereads the rows from the database and rebinds every row, because notifyDataSetChanged gives
     * no position details.
     */
    public void refresh() {
        this.list = playlistDB.list(Integer.parseInt(playlistId));
        notifyDataSetChanged();
    }
}
