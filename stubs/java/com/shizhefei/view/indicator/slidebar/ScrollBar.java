// Replacement for the tab-indicator library's ScrollBar: draws the mark of the selected tab.
package com.shizhefei.view.indicator.slidebar;

import android.graphics.Canvas;

public interface ScrollBar {
    /** Draws the mark behind the selected tab, whose bounds are given. */
    void draw(Canvas canvas, int left, int top, int right, int bottom);
}
