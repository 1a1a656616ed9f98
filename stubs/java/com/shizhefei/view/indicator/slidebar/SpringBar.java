// Replacement for the tab-indicator library's SpringBar: a rounded coloured block behind the selected tab.
package com.shizhefei.view.indicator.slidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws a fixed rounded block behind the tab, 4dp in from top and bottom, unlike the library's
 * animated spring shape.
 */
public class SpringBar implements ScrollBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float margin;

    public SpringBar(Context context, int color) {
        paint.setColor(color);
        margin = 4 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void draw(Canvas canvas, int left, int top, int right, int bottom) {
        rect.set(left, top + margin, right, bottom - margin);
        float radius = rect.height() / 2;
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
