/*
 * Binds each stored download row to a card that shows its file name, status text, size and
 * thumbnail. list is a snapshot read from EdSaveDataBase in the constructor and replaced only by
 * refresh, which also redraws every row, so rows show what the table held at the last refresh. A
 * tap either opens the player, after the interstitial check, or opens EgSaveProses. The delete
 * button asks EhSavingServices to stop an unfinished download before removing the row.
 */
package com.dalnetor.download.free.lagu.e;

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
import com.dalnetor.download.free.lagu.a.AfMusicPlayers;
import com.dalnetor.download.free.lagu.d.DaAdmobAd;
import com.dalnetor.download.free.lagu.d.DiTulisanDraw;
import com.dalnetor.download.free.lagu.d.DjWarnaGenerator;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Lists the downloads, rows as built by EdSaveDataBase.list. A finished row plays its file, any
 * other opens its progress dialog; the delete button removes the entry, not the file.
 */
@SuppressWarnings("ALL")
public class EcDownloadAdapter extends RecyclerView.Adapter<EcDownloadAdapter.ViewHolder> {
    /**
     * Not final, because refresh swaps in a new list read from the table.
     */
    private ArrayList<HashMap<String, String>> list;
    private final Activity activity;
    private final DaAdmobAd adSakti;
    private final EdSaveDataBase downloadDB;
    private final DjWarnaGenerator colorGen;

    public EcDownloadAdapter(Activity activity, DaAdmobAd adSakti, EdSaveDataBase downloadDB) {
        this.activity = activity;
        this.adSakti = adSakti;
        this.downloadDB = downloadDB;
        this.list = downloadDB.list();
        colorGen = DjWarnaGenerator.MATERIAL;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.eadapter_download, parent, false);
        return new ViewHolder(itemView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final ImageView thumb, delete;
        private final TextView title, info;

        private ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            info = itemView.findViewById(R.id.info);
            delete = itemView.findViewById(R.id.delete);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> map = list.get(position);
        final String fileID = map.get("fileID");
        final String title = map.get("filename");
        final String thumb = map.get("thumb");
        final String status = map.get("status");
        // finished is fixed at bind time, so both click handlers act on the status the row showed,
        // not on any later one.
        final boolean finished = StringUtils.equals(status, EdSaveDataBase.STATUS_FINISH);

        holder.title.setText(title);
        // Status, then the size when known, e.g. "Finished - 4.2 MB".
        long size = NumberUtils.toLong(map.get("size"), 0);
        String info = activity.getResources().getString(EgSaveProses.statusText(status));
        if (size > 0) info = activity.getResources().getString(R.string.e_row_info, info, Formatter.formatFileSize(activity, size));
        holder.info.setText(info);

        // A new colour is drawn on every bind, so the same row may show a different placeholder
        // colour after a refresh or a scroll.
        int color = colorGen.getRandomColor();
        DiTulisanDraw shape = DiTulisanDraw.builder()
                .beginConfig()
                .width(86)
                .height(86)
                .endConfig()
                .buildRoundRect("", color, 10);
        if (thumb != null && !thumb.isEmpty()) {
            try {
                RequestOptions options = new RequestOptions()
                        .override(86, 86)
                        .centerCrop()
                        .placeholder(shape)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                // Glide.with throws IllegalArgumentException when the activity is already
                // destroyed; the catch then shows the plain shape instead.
                Glide.with(activity).load(thumb).apply(options).into(holder.thumb);
            } catch (IllegalArgumentException e) {
                holder.thumb.setImageDrawable(shape);
            }
        } else {
            holder.thumb.setImageDrawable(shape);
        }

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finished) {
                    // When an interstitial is shown, this tap does not open the player.
                    if (!adSakti.showInterstitial()) {
                        // The player finds the saved file itself through EfSaveMod.path.
                        Intent intent = new Intent(activity, AfMusicPlayers.class);
                        intent.putExtra("fileId", fileID);
                        intent.putExtra("thumbnailUrl", thumb);
                        intent.putExtra("title", title);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                } else {
                    // Unfinished rows, including failed and stopped ones, open the progress dialog
                    // instead.
                    new EgSaveProses(activity, fileID).show();
                }
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unfinished download is stopped first. The saved file stays where it is.
                if (!finished) {
                    Intent service = new Intent(activity, EhSavingServices.class);
                    service.setAction(EhSavingServices.DOWNLOAD_STOP);
                    service.putExtra("fileID", fileID);
                    activity.startService(service);
                }
                // The row is removed right after the stop request is sent, without waiting for the
                // service.
                downloadDB.delete(fileID);
                // Re-reading the whole table rebuilds the list, so the remaining rows shift
                // position at once.
                refresh();
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void refresh() {
        // A full reload followed by notifyDataSetChanged binds every visible row again, which also
        // picks new placeholder colours.
        this.list = downloadDB.list();
        notifyDataSetChanged();
    }
}
