/*
 * Robolectric test of the DeNyeting settings screen. It saves a typed download path, then picks a
 * document tree and checks that a download is written into that tree and plays from the Downloads
 * list. Tree is a minimal ContentProvider registered under the authority "tree": query returns one
 * row holding the uri's last segment, openFile always reads the static file, and call answers
 * document creation by appending the display name to the parent uri. The download and playback
 * steps reuse helpers statically imported from EbManagerSaverTest and AfMusicPlayersTest.
 */
package com.dalnetor.download.free.lagu.d;

import static com.dalnetor.download.free.lagu.a.AfMusicPlayersTest.*;
import static com.dalnetor.download.free.lagu.e.EbManagerSaverTest.*;
import static android.provider.DocumentsContract.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.StandIns;
import com.dalnetor.download.free.lagu.e.EaDownloadMpthree;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class DeNyetingTest {

    /** A document tree: a new document is its folder's uri + "/" + its name; each reads the file. */
    public static class Tree extends ContentProvider {
        /**
         * Static, so the instance Robolectric creates reads whatever the test assigns before the
         * download. It keeps its value across tests in the same JVM.
         */
        static File file;
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            // addRow needs exactly one value per column, so this works only for one-column
            // projections.
            c.addRow(new Object[]{u.getLastPathSegment()});
            return c;
        }
        public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            // The uri and mode are ignored: every open reads the same file, read-only.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        public Bundle call(String m, String a, Bundle in) {
            Bundle out = new Bundle();
            out.putParcelable(EXTRA_URI, Uri.withAppendedPath((Uri) in.getParcelable(EXTRA_URI), in.getString(Document.COLUMN_DISPLAY_NAME)));
            return out;
        }
    }

    @Test
    public void changesDownloadFolder() throws Exception {
        File mp3s = StandIns.mp3s(2);
        StubServers servers = StandIns.servers(mp3s);
        try {
            StandIns.signIn();
            DeNyeting setting = Robolectric.buildActivity(DeNyeting.class).setup().get();
            DbAturan aturan = new DbAturan(setting);
            EditText path = setting.findViewById(R.id.editSavePath);
            // The field opens showing the currently saved path.
            assertEquals(aturan.getSavePath(), path.getText().toString());
            path.setText(mp3s.getPath());
            setting.findViewById(R.id.save).performClick();
            assertEquals(mp3s.getPath(), aturan.getSavePath()); // downloads are saved into this path

            // Resolver calls for the authority "tree" go to Tree from here on.
            Robolectric.setupContentProvider(Tree.class, "tree");
            setting.findViewById(R.id.pickTree).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(setting).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
            Uri uri = buildTreeDocumentUri("tree", "music");
            // Hands the picker's result back as if the user chose the "music" tree.
            shadowOf(setting).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
            assertEquals(uri.toString(), ((TextView) setting.findViewById(R.id.txtTreeUri)).getText().toString());
            String second = id("Track 02.mp3");
            // saved and Tree.file are the same temp file. Bytes the app writes into the document
            // are the bytes Tree later serves when the document is read for playback.
            File saved = Tree.file = File.createTempFile("tree", ".mp3");
            // Robolectric's resolver returns this stream when the app opens that document uri for
            // output. The expected name is the file id, an underscore, and the name with its space
            // replaced by an underscore.
            shadowOf(setting.getContentResolver()).registerOutputStream(Uri.withAppendedPath(buildDocumentUriUsingTree(uri, "music"), second + "_Track_02.mp3"), new FileOutputStream(saved));
            tapDownload(second);
            runService();
            // The download is done once the document holds as many bytes as the source mp3.
            StandIns.until(() -> saved.length() == new File(mp3s, "Track 02.mp3").length());
            // the saved document plays from the Downloads list
            EaDownloadMpthree downloads = Robolectric.buildActivity(EaDownloadMpthree.class).setup().get();
            ((RecyclerView) downloads.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.cardView).performClick();
            // The saved document plays from the Downloads list with the same one-second length as
            // the source track.
            assertEquals("00:01", end(open(shadowOf(downloads).getNextStartedActivity())));
        } finally {
            servers.stop();
        }
    }
}
