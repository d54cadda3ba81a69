/*
 * Robolectric tests for the search screen AiSearch, run against StubServers on 45 generated mp3s.
 * A query submitted in the main screen's toolbar search view starts AiSearch. Each of its two tab
 * fragments fills its own list. The tests check the first page of both tabs, that tabs restored
 * after the activity is recreated still open AjViewMusic when a row is tapped, and that both tabs
 * page through all 45 results.
 */
package com.dalnetor.download.free.lagu.a;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.StandIns;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AiSearchTest {

    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        servers = StandIns.servers(StandIns.mp3s(45));
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    // the two tabs' fragments: relevance, then music
    static List<Fragment> tabs(AiSearch search) {
        List<Fragment> tabs = search.getSupportFragmentManager().getFragments();
        // Fails unless the fragment manager holds exactly the two tab fragments.
        assertEquals(2, tabs.size());
        return tabs;
    }

    @Test
    public void searchFromMainListsBothTabs() throws Exception {
        AcMainPage main = AcMainPageTest.main();
        ((SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery("Track 1", true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AiSearch.class.getName(), intent.getComponent().getClassName());
        ActivityController<AiSearch> search = Robolectric.buildActivity(AiSearch.class, intent).setup();
        for (Fragment tab : tabs(search.get())) {
            RecyclerView list = tab.getView().findViewById(R.id.recyclerView);
            // Ten rows: Track 10 to Track 19 are the file names that contain Track 1.
            StandIns.until(() -> list.getAdapter().getItemCount() == 10);
        }
        // the tabs the fragment manager restores in a recreated screen open a result too
        for (Fragment tab : tabs(search.recreate().get())) {
            RecyclerView list = tab.getView().findViewById(R.id.recyclerView);
            StandIns.until(() -> list.getAdapter().getItemCount() == 10);
            RecyclerView.Adapter rows = list.getAdapter();
            // A view holder is created and bound by hand for row 0, so the click does not depend
            // on layout.
            RecyclerView.ViewHolder row = rows.createViewHolder(list, 0);
            rows.bindViewHolder(row, 0);
            row.itemView.findViewById(R.id.cardView).performClick();
            assertEquals(AjViewMusic.class.getName(), shadowOf(search.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void bothTabsPageToTheLastResult() throws Exception {
        StandIns.signIn();
        // The query track is expected to match all 45 files, so each tab pages 20, then 40, then
        // 45.
        AiSearch search = Robolectric.buildActivity(AiSearch.class, new Intent().putExtra("query", "track")).setup().get();
        for (Fragment tab : tabs(search)) {
            AcMainPageTest.pages((RecyclerView) tab.getView().findViewById(R.id.recyclerView), 20, 40, 45);
            // After the last page, no request is left showing progress.
            assertEquals(View.GONE, tab.getView().findViewById(R.id.progressBar).getVisibility());
        }
    }
}
