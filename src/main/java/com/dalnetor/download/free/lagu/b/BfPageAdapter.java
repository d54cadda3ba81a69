/*
 * Serves a fixed list of tab fragments to a ViewPager: the page position indexes the list, so list
 * order is tab order and the list's size is the page count.
 */
package com.dalnetor.download.free.lagu.b;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The pages of AiSearch's ViewPager, one fragment per tab.
 */
public class BfPageAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> fragments;

    public BfPageAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // position must be below fragments.size().
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
