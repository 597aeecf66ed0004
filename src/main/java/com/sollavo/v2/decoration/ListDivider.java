/*
 * Reserves a one-pixel gap after each item in getItemOffsets and paints a gray line into that gap
 * in onDraw. Both methods test the orientation fixed at construction, so the gap and the line stay
 * on the same side; any value other than VERTICAL counts as horizontal.
 */
package com.sollavo.v2.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A one-pixel line between the rows of a list (below each row of a vertical list, right of each
 * column of a horizontal one).
 */
public class ListDivider extends RecyclerView.ItemDecoration {
    private static final int COLOR = 0xFFDDDDDD;

    private final int orientation;
    private final Paint paint = new Paint();

    public ListDivider(int orientation) {
        this.orientation = orientation;
        paint.setColor(COLOR);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, 1);
        } else {
            outRect.set(0, 0, 1, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Stops before the last child, so with 5 visible children lines follow children 0 to 3,
        // though offsets still reserve the pixel after the last one.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Spans the parent's width inside its padding, filling the one-pixel row that the
                // bottom offset reserved.
                c.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(),
                        child.getBottom() + 1, paint);
            } else {
                c.drawRect(child.getRight(), parent.getPaddingTop(), child.getRight() + 1,
                        parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }
}
