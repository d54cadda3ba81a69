/*
 * Holds search or folder results as rows of string maps and binds them to cards. add() (or
 * tambah() in subclasses) turns each JSON item into a map, appends it and notifies the insertion.
 * onBindViewHolder reads a map back, loads its thumbnail and wires the taps: the card opens
 * AjViewMusic, the play button opens AfMusicPlayers, and the folder button, shown only when
 * folderId is non-empty, opens AbFolder4shared. Each tap goes through buka(), which first lets the
 * ad helper show an interstitial. Rows are only ever appended; nothing removes or clears them.
 */
package com.dalnetor.download.free.lagu.b;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.a.AbFolder4shared;
import com.dalnetor.download.free.lagu.a.AfMusicPlayers;
import com.dalnetor.download.free.lagu.a.AjViewMusic;
import com.dalnetor.download.free.lagu.c.CbJsonMod;
import com.dalnetor.download.free.lagu.d.DaAdmobAd;
import com.dalnetor.download.free.lagu.d.DiTulisanDraw;
import com.dalnetor.download.free.lagu.d.DjWarnaGenerator;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists web-REST items (AcMainPage, the relevance tab of AiSearch). Each row is a map with the
 * keys "fileId", "name", "size", "thumb", "preview" and "folderId", "folderName".
 */
@SuppressWarnings("ALL")
public class BeMusicAdapter extends RecyclerView.Adapter<BeMusicAdapter.ViewHolder> {
    /**
     * Holds one map per row in arrival order, so an index in this list is the adapter position.
     */
    private final ArrayList<HashMap<String, String>> list = new ArrayList<>();
    private final Activity activity;
    private final DaAdmobAd adSakti;
    private final DjWarnaGenerator colorGen;
    private final CbJsonMod jUtil;

    public BeMusicAdapter(Activity activity, DaAdmobAd adSakti) {
        this.activity = activity;
        this.adSakti = adSakti;
        // A shared palette; each bind draws a new random colour from it.
        colorGen = DjWarnaGenerator.MATERIAL;
        jUtil = new CbJsonMod();
    }

    /**
     * A web item names its folder, so its row gets the folder button.
     */
    public void add(JSONObject item, String fileId) {
        // A missing or null folderId gives "", which hides the folder button for that row.
        tambah(item, fileId, jUtil.has(item, "folderId") ? item.optString("folderId") : "");
    }

    // previewUrl is kept only when the item has one; without it the player asks the server's preview.
    protected void tambah(JSONObject item, String fileId, String folderId) {
        HashMap<String, String> map = new HashMap<>();
        map.put("fileId", fileId);
        map.put("name", item.optString("name"));
        // A missing size reads as 0 and is shown as a zero-byte size.
        map.put("size", Formatter.formatFileSize(activity, item.optLong("size")));
        map.put("thumb", jUtil.has(item, "thumbnailUrl") ? item.optString("thumbnailUrl") : "");
        // null here, not "", is the value onBindViewHolder checks before it adds the previewUrl
        // extra.
        map.put("preview", jUtil.has(item, "previewUrl") ? item.optString("previewUrl") : null);
        map.put("folderId", folderId);
        // A missing folderName becomes ""; it is used only when the folder button shows.
        map.put("folderName", item.optString("folderName"));
        list.add(map);
        // The row is always appended, so its position is the last index.
        notifyItemInserted(list.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.badapter_music, parent, false);
        return new ViewHolder(itemView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final ImageView thumb, play;
        private final TextView title, info, folder;

        private ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            info = itemView.findViewById(R.id.info);
            folder = itemView.findViewById(R.id.folder);
            play = itemView.findViewById(R.id.play);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // tambah sets every key, so thumb and folderId are never null here; only preview may be.
        HashMap<String, String> map = list.get(position);
        final String fileId = map.get("fileId");
        final String title = map.get("name");
        final String thumb = map.get("thumb");
        final String preview = map.get("preview");
        final String folderId = map.get("folderId");

        holder.title.setText(title);
        holder.info.setText(map.get("size"));

        // Same placeholder as FcPlaylistAdapters: a random coloured 86x86 rounded shape.
        int color = colorGen.getRandomColor();
        // The shape is drawn fresh on each bind, so a rebound or recycled row can change colour.
        DiTulisanDraw shape = DiTulisanDraw.builder()
                .beginConfig()
                .width(86)
                .height(86)
                .endConfig()
                .buildRoundRect("", color, 10);

        // An empty thumb skips Glide and shows only the shape.
        if (!thumb.isEmpty()) {
            try {
                RequestOptions options = new RequestOptions()
                        .override(86, 86)
                        .centerCrop()
                        .placeholder(shape)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                // The shape stays as the placeholder until the picture arrives; the 86x86 override
                // matches its size.
                Glide.with(activity).load(thumb).apply(options).into(holder.thumb);
            } catch (IllegalArgumentException e) {
                // When Glide rejects the request with IllegalArgumentException, the shape is set
                // directly.
                holder.thumb.setImageDrawable(shape);
            }
        } else {
            holder.thumb.setImageDrawable(shape);
        }

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent detailIntent = new Intent(activity, AjViewMusic.class);
                // The detail screen gets the key "fileID", while the player below gets "fileId".
                detailIntent.putExtra("fileID", fileId);
                buka(detailIntent);
            }
        });

        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, AfMusicPlayers.class);
                intent.putExtra("fileId", fileId);
                intent.putExtra("title", title);
                intent.putExtra("thumbnailUrl", thumb);
                // Without a preview the extra is absent rather than empty.
                if (preview != null) intent.putExtra("previewUrl", preview);
                buka(intent);
            }
        });

        // The folder button shows only for an item that names its folder.
        if (folderId.isEmpty()) {
            // Visibility is set in both branches because holders are reused: a row without a
            // folder must hide a button that a previous row showed.
            holder.folder.setVisibility(View.GONE);
        } else {
            holder.folder.setVisibility(View.VISIBLE);
            // The folder name is formatted into the button's string resource.
            holder.folder.setText(activity.getString(R.string.bfz_folder_buka, map.get("folderName")));
            holder.folder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent folderIntent = new Intent(activity, AbFolder4shared.class);
                    folderIntent.putExtra("folderID", folderId);
                    buka(folderIntent);
                }
            });
        }
    }

    // Every tap opens its screen only when no interstitial is shown.
    private void buka(Intent intent) {
        // When showInterstitial() returns true, an ad takes over and the screen is not opened for
        // that tap.
        if (!adSakti.showInterstitial()) {
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
