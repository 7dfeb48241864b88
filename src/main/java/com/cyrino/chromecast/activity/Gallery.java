/*
 * Sets up the gallery screen. It applies the stored dark-theme choice, then ties three tab buttons
 * to a ViewPager and keeps their look in step with the page shown. A click only moves the pager,
 * and the pager's page-selected callback then calls markTab, so both clicks and swipes update the
 * highlight by the same path. onCreate fills the tabs array and markTab reads it, so markTab must
 * not run before that.
 */
package com.cyrino.chromecast.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.adapter.TabPagerAdapter;
import com.cyrino.chromecast.functions.AppUtils;

/**
 * Hosts the video, audio and file browser tabs of TabPagerAdapter; the buttons above the pager
 * switch tabs and show the current one.
 */
public class Gallery extends AppCompatActivity {
    /**
     * Tab views in pager order: index i is the page passed to setCurrentItem and the position
     * compared in markTab.
     */
    private View[] tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme has to be set before setContentView.
        if (getSharedPreferences("DB", 0).getBoolean("UseDarkTheme", false)) { setTheme(R.style.DarkAppTheme); }
        setContentView(R.layout.activity_gallery);
        AppUtils.applyWindowStyle(true, getWindow());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Final so the anonymous click listeners below can capture it.
        final ViewPager pager = (ViewPager) findViewById(R.id.gallery_pager);
        tabs = new View[]{findViewById(R.id.gallery_tab_video), findViewById(R.id.gallery_tab_audio), findViewById(R.id.gallery_tab_files)};
        for (int i = 0; i < tabs.length; i++) {
            // A final copy is captured per listener, because the loop variable keeps changing and
            // cannot be captured.
            final int position = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(position);
                }
            });
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                markTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The pager is in the view tree now, so the adapter can add the first tab's fragment.
        pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), 3));
        // Marks the first tab to match the pager's starting page 0.
        markTab(0);
    }

    /**
     * The tab at position gets the selected state and full opacity, and every other tab is set to
     * half opacity. A position outside 0..2 leaves all three unselected at 0.5.
     */
    private void markTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == position);
            tabs[i].setAlpha(i == position ? 1f : 0.5f);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled on the action bar above acts as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
