/*
 * Robolectric tests for the folder screen, each run against StubServers started on a folder of 45
 * generated mp3 files and stopped afterwards. One test follows the main list's folder button to
 * AbFolder4shared through the started intent, then checks the toolbar title and paging in steps of
 * 20. The other test signs in, opens the screen with an unknown folder ID and waits for the error
 * toast.
 */
package com.dalnetor.download.free.lagu.a;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.StandIns;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AbFolder4sharedTest {

    /**
     * Kept so the title check can compare against the folder's name.
     */
    private File folder;
    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        // 45 files fill pages of 20, then 40, then 45 rows.
        servers = StandIns.servers(folder = StandIns.mp3s(45));
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void folderRowOpensItsFilesTwentyAPage() throws Exception {
        AcMainPage main = AcMainPageTest.main();
        RecyclerView rows = main.findViewById(R.id.recyclerView);
        // The main list needs its first page of 20 before row 0 can be clicked.
        StandIns.until(() -> rows.getAdapter().getItemCount() == 20);
        AcMainPageTest.row(rows, 0, R.id.folder).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AbFolder4shared.class.getName(), intent.getComponent().getClassName());
        AbFolder4shared screen = Robolectric.buildActivity(AbFolder4shared.class, intent).setup().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The title is set only after the folder's data arrives, so the test waits for it instead
        // of reading it once.
        StandIns.until(() -> folder.getName().equals(toolbar.getTitle()));
        AcMainPageTest.pages((RecyclerView) screen.findViewById(R.id.recyclerView), 20, 40, 45);
    }

    @Test
    public void unknownFolderToastsMessageAndCode() throws Exception {
        StandIns.signIn();
        // No folder has the ID nope, so the screen gets a not-found answer, and the toast shows
        // its message and code.
        Robolectric.buildActivity(AbFolder4shared.class, new Intent().putExtra("folderID", "nope")).setup();
        StandIns.until(() -> "Folder not found\nCode : 404".equals(ShadowToast.getTextOfLatestToast()));
    }
}
