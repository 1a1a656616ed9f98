// Replacement for the tab-indicator library's IndicatorViewPager: ties an Indicator's tabs to a ViewPager's pages.
package com.shizhefei.view.indicator;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class IndicatorViewPager {
    private final Indicator indicator;
    private final ViewPager viewPager;

    public IndicatorViewPager(final Indicator indicator, final ViewPager viewPager) {
        this.indicator = indicator;
        this.viewPager = viewPager;
        indicator.setOnItemSelectListener(new Indicator.OnItemSelectedListener() {
            @Override
            public void onItemSelected(View selectItemView, int select, int preSelect) {
                viewPager.setCurrentItem(select, false);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setCurrentItem(position);
            }
        });
    }

    public void setAdapter(final IndicatorPagerAdapter adapter) {
        indicator.setAdapter(adapter);
        adapter.pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // convertView is always null here, so page views are never reused, unlike the
                // library's recycling page adapter.
                View view = adapter.getViewForPage(position, null, container);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                return adapter.getItemPosition(object);
            }
        };
        viewPager.setAdapter(adapter.pagerAdapter);
    }

    public void setCurrentItem(int item, boolean anim) {
        viewPager.setCurrentItem(item, anim);
        indicator.setCurrentItem(item);
    }

    /** Gives the tabs and the pages. */
    public static abstract class IndicatorPagerAdapter implements Indicator.IndicatorAdapter {
        private PagerAdapter pagerAdapter;

        public abstract View getViewForPage(int position, View convertView, ViewGroup container);

        /** Asks the pages again, each as getItemPosition says; the tabs stay. */
        public void notifyDataSetChanged() {
            pagerAdapter.notifyDataSetChanged();
        }

        /** Handed to the ViewPager's PagerAdapter.getItemPosition (POSITION_UNCHANGED -1, POSITION_NONE -2). */
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_UNCHANGED;
        }
    }

    /** The adapter whose pages are plain views. */
    public static abstract class IndicatorViewPagerAdapter extends IndicatorPagerAdapter {
    }
}
