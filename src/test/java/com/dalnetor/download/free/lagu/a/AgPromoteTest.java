/*
 * Robolectric test of the promote screen reached from the main screen's drawer, with StubServers
 * started on one mp3. Menu item 3 starts AgPromote, whose list fills once the server data arrives.
 * The test waits until the third row is laid out, checks for three rows and the second row's
 * title, then checks that tapping that row starts a view intent for the app's link.
 */
package com.dalnetor.download.free.lagu.a;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AgPromoteTest {

    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        servers = StandIns.servers(StandIns.mp3s(1));
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void listsAppsTapOpensLink() {
        AcMainPage main = Robolectric.buildActivity(AcMainPage.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(3, 0);
        AgPromote promote = Robolectric.buildActivity(AgPromote.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = promote.findViewById(R.id.recyclerView);
        // The adapter is set only when the data arrives, so the wait first checks that it is not
        // null.
        StandIns.until(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(2) != null);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Radio Nusantara", AcMainPageTest.row(list, 1, R.id.title).getText().toString());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(promote).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/apps/radio-nusantara", open.getDataString());
    }
}
