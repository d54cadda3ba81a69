/*
 * Shows search results for the query from the intent extra "query" in two tabs, each a fragment
 * given the same query and the inherited adSaktis. The fragments go into the list in the same
 * order as their tabs, so a tab's position equals its pager position, and two listeners keep tabs
 * and pager in step. When offline, only the connection view appears and no tabs or fragments are
 * created.
 */
package com.dalnetor.download.free.lagu.a;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.b.BbFragmentGSearch;
import com.dalnetor.download.free.lagu.b.BcFragmentSearch;
import com.dalnetor.download.free.lagu.b.BfPageAdapter;
import com.dalnetor.download.free.lagu.c.CcNetMod;

import java.util.ArrayList;

public class AiSearch extends AaActiHead {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssearch);

        Resources res = getResources();

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.hhi_cari_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        View conView = findViewById(R.id.connection);
        LinearLayout adContainer = findViewById(R.id.adView);
        final ViewPager viewPager = findViewById(R.id.viewPager);
        TabLayout tabLayout = findViewById(R.id.tabLayout);

        CcNetMod netUtils = new CcNetMod(this);
        if (!netUtils.isOnline()) conView.setVisibility(View.VISIBLE);
        else{
            adSaktis.smartBanner(adContainer);
            adSaktis.getInterstitial();

            // getStringExtra returns null when the extra is missing; the title then shows "null"
            // and both fragments get a null query.
            final String keyword = getIntent().getStringExtra("query");
            toolbar.setTitle(res.getString(R.string.vaq_cari_titel_update, keyword));

            ArrayList<Fragment> fragments = new ArrayList<>();
            Bundle bundle1 = new Bundle();
            bundle1.putString("query", keyword);
            BbFragmentGSearch fragment1 = new BbFragmentGSearch();
            fragment1.setArguments(bundle1);
            fragment1.setData(adSaktis);
            // Pager index 0, matching the RELEVANCE tab added next.
            fragments.add(fragment1);

            tabLayout.addTab(tabLayout.newTab().setText("RELEVANCE"));

            Bundle bundle2 = new Bundle();
            bundle2.putString("query", keyword);
            BcFragmentSearch fragment2 = new BcFragmentSearch();
            fragment2.setArguments(bundle2);
            fragment2.setData(adSaktis);
            // Pager index 1, matching the music tab added next; adding these in a different order
            // from their tabs would make taps open the wrong page.
            fragments.add(fragment2);

            tabLayout.addTab(tabLayout.newTab().setText(
                    res.getString(R.string.pch_tab_music)
            ));

            // set adapter
            BfPageAdapter adapter = new BfPageAdapter(getSupportFragmentManager(), fragments);
            viewPager.setAdapter(adapter);

            // setup viewPager page listener
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            // setup tabs listener
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishes at once only when no interstitial is shown; otherwise the activity stays
            // open here.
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
        // Back follows the same interstitial check as the up button.
        if (!adSaktis.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }


}
