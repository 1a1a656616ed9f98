// Replacement for the tab-indicator library's ScrollIndicatorView: a horizontally scrolling row of tabs.
package com.shizhefei.view.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.shizhefei.view.indicator.slidebar.ScrollBar;

import java.util.ArrayList;
import java.util.List;

public class ScrollIndicatorView extends HorizontalScrollView implements Indicator {
    private final LinearLayout tabLayout;
    private OnTransitionListener transitionListener;
    private OnItemSelectedListener itemSelectedListener;
    private ScrollBar scrollBar;
    private int currentItem = -1;

    public ScrollIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabLayout = new LinearLayout(context);
        addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setOnTransitionListener(OnTransitionListener listener) {
        transitionListener = listener;
        updateTabs();
    }

    @Override
    public void setScrollBar(ScrollBar scrollBar) {
        this.scrollBar = scrollBar;
        invalidate();
    }

    @Override
    public void setOnItemSelectListener(OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    @Override
    public void setAdapter(IndicatorAdapter adapter) {
        List<View> oldTabs = new ArrayList<>();
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            oldTabs.add(tabLayout.getChildAt(i));
        }
        tabLayout.removeAllViews();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            View tab = adapter.getViewForTab(i, i < oldTabs.size() ? oldTabs.get(i) : null, tabLayout);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int preSelect = currentItem;
                    setCurrentItem(position);
                    if (itemSelectedListener != null) {
                        itemSelectedListener.onItemSelected(v, position, preSelect);
                    }
                }
            });
            tabLayout.addView(tab);
        }
        currentItem = count == 0 ? -1 : Math.min(Math.max(currentItem, 0), count - 1);
        updateTabs();
    }

    @Override
    public void setCurrentItem(int item) {
        if (item < 0 || item >= tabLayout.getChildCount()) {
            return;
        }
        currentItem = item;
        updateTabs();
        View tab = tabLayout.getChildAt(item);
        scrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
    }

    private void updateTabs() {
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            View tab = tabLayout.getChildAt(i);
            tab.setSelected(i == currentItem);
            if (transitionListener != null) {
                // selectPercent is only ever 0 or 1, with no in-between values while the pager is
                // being swiped, unlike the library, which eases tabs through the swipe.
                transitionListener.onTransition(tab, i, i == currentItem ? 1 : 0);
            }
        }
        invalidate();
    }

    // The bar is drawn before the tabs, so it sits behind the selected tab's text.
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (scrollBar != null && currentItem >= 0 && currentItem < tabLayout.getChildCount()) {
            View tab = tabLayout.getChildAt(currentItem);
            int left = tabLayout.getLeft() + tab.getLeft();
            int top = tabLayout.getTop() + tab.getTop();
            scrollBar.draw(canvas, left, top, left + tab.getWidth(), top + tab.getHeight());
        }
        super.dispatchDraw(canvas);
    }
}
