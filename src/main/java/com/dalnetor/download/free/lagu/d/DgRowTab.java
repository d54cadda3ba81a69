package com.dalnetor.download.free.lagu.d;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnetor.download.free.R;

/**
 * Makes the key/value TableRows of the music page's tables.
 */
public class DgRowTab {

    private final LayoutInflater inflater;
    private final ViewGroup parent;

    public DgRowTab(LayoutInflater inflater, ViewGroup parent) {
        this.inflater = inflater;
        this.parent = parent;
    }

    // a new row (not attached) showing key and value
    public View add(String key, String value) {
        View row = inflater.inflate(R.layout.dgrow_tab, parent, false);
        TextView tabKey = row.findViewById(R.id.tabKey);
        TextView tabValue = row.findViewById(R.id.tabValue);
        tabKey.setText(key);
        tabValue.setText(value);
        return row;
    }

}
