/*
 * Shows each entry of a JSON array as a card with a name, a description and an icon loaded by
 * Glide. Tapping a card starts an ACTION_VIEW intent on the entry's "link". The adapter keeps the
 * array it is given and reads entries by position at bind time, and the array's length is the row
 * count.
 */
package com.dalnetor.download.free.lagu.b;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of promoted apps from the config server: {name, description, icon, link}. A tap opens the
 * link.
 */
@SuppressWarnings("ALL")
public class BgPromoteAdapter extends RecyclerView.Adapter<BgPromoteAdapter.ViewHolder> {
    private final Context context;
    /**
     * This is the caller's own array, and entries are read from it on each bind.
     */
    private final JSONArray list;

    public BgPromoteAdapter(Context context, JSONArray list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.badapter_promote, parent, false);
        return new ViewHolder(itemView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final ImageView icon;
        private final TextView title, info;

        private ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            info = itemView.findViewById(R.id.info);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each entry must be a JSON object; missing fields read as "".
        JSONObject app = list.optJSONObject(position);
        final String link = app.optString("link");
        holder.title.setText(app.optString("name"));
        holder.info.setText(app.optString("description"));

        try {
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            // The icon url goes to Glide as given; on IllegalArgumentException the stack trace is
            // printed and the icon view is left unchanged.
            Glide.with(context).load(app.optString("icon")).apply(options).into(holder.icon);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is parsed as given, so whichever installed app handles its scheme opens
                // it.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows the array's current length.
        return list.length();
    }
}
