/*
 * Lets the user choose where downloads are saved: a typed folder path, or a folder tree picked
 * with the system document picker, both stored in DbAturan. Saving a path clears any stored tree,
 * while picking a tree stores it and leaves the path unchanged, so a non-empty tree alone shows
 * which one is in force. showTree refreshes the tree label after each change. Back and up call
 * adSaktis.showInterstitial and close the screen with a slide only when it returns false.
 */
package com.dalnetor.download.free.lagu.d;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.a.AaActiHead;

/**
 * Settings screen, drawer entry 2: the download folder. Downloads go to the picked tree when one is
 * set, else to the save path; each new download takes the folder set at the time.
 */
public class DeNyeting extends AaActiHead {

    /**
     * Request code that ties the picker started from btnTree to the result checked in
     * onActivityResult; results with any other code are ignored there.
     */
    private static final int PICK_TREE = 42;

    private DbAturan preference;
    private Resources resources;
    private EditText editSavePath;
    private TextView txtTreeUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dnyeting);
        resources = getResources();
        // preference is created before showTree and the listeners run, since both read or write
        // it.
        preference = new DbAturan(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(resources.getString(R.string.dn_setting_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        LinearLayout adView = findViewById(R.id.adView);
        adSaktis.smartBanner(adView);
        editSavePath = findViewById(R.id.editSavePath);
        txtTreeUri = findViewById(R.id.txtTreeUri);
        Button btnSave = findViewById(R.id.save);
        Button btnTree = findViewById(R.id.pickTree);
        // The field starts from the stored path, even when a picked tree currently takes
        // precedence over it.
        editSavePath.setText(preference.getSavePath());
        showTree();

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = editSavePath.getText().toString().trim();
                // An empty path does nothing. A saved path drops the picked tree, which would
                // otherwise still win.
                if (!path.isEmpty()) {
                    preference.setSavePath(path);
                    preference.setTreeUri("");
                    showTree();
                    Toast.makeText(DeNyeting.this, resources.getString(R.string.dn_saved), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Folder trees can only be picked from API 21.
        if (Build.VERSION.SDK_INT < 21) btnTree.setVisibility(View.GONE);
        btnTree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_TREE);
            }
        });
    }

    /**
     * The permission on the tree is kept across restarts where the picker allows it; a refusal is
     * ignored and the tree is stored all the same.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result without a URI, leaves the stored folder untouched.
        if (requestCode == PICK_TREE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri treeUri = data.getData();
            try {
                // Read and write are asked for together; takePersistableUriPermission throws
                // SecurityException when the grant cannot be persisted.
                getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            preference.setTreeUri(treeUri.toString());
            showTree();
            Toast.makeText(this, resources.getString(R.string.dn_saved), Toast.LENGTH_LONG).show();
        }
    }

    private void showTree() {
        String treeUri = preference.getTreeUri();
        // A null tree and an empty tree both count as none; the empty case is what the save button
        // writes.
        txtTreeUri.setText(treeUri == null || treeUri.isEmpty() ? resources.getString(R.string.dn_tree_none) : treeUri);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The screen closes here only when showInterstitial returns false; otherwise it stays
            // open, and the up press is still consumed.
            if (!adSaktis.showInterstitial()) {
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Same rule as the up button: when no interstitial is shown, finish with the reverse
        // slide.
        if (!adSaktis.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
}
