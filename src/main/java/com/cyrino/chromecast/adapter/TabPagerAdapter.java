/*
 * Supplies fragments for a tabbed pager: position 0 is a VideoListFragment, 1 an AudioListFragment
 * and 2 a FileBrowserFragment. A new fragment is created each time the pager asks for a page, and
 * the page count is fixed by the constructor.
 */
package com.cyrino.chromecast.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cyrino.chromecast.fragment.AudioListFragment;
import com.cyrino.chromecast.fragment.FileBrowserFragment;
import com.cyrino.chromecast.fragment.VideoListFragment;

public class TabPagerAdapter extends FragmentStatePagerAdapter
{
    private int pageCount;

    public TabPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    @Override
    public Fragment getItem(int position)
    {
        switch (position) {
            case 0: return new VideoListFragment();
            case 1: return new AudioListFragment();
            case 2: return new FileBrowserFragment();
            // Any position other than 0, 1 or 2 gives null.
            default: return null;
        }
    }

    @Override
    public int getCount()
    {
        return pageCount;
    }
}
