/*
 * Shades the selected stretch of the waveform with a translucent rectangle. setDrawRect moves one
 * edge and clear removes both; each call triggers a redraw.
 */
package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The selected part of the waveform, between its left (side 1) and right (side 2) edges.
 */
public class AmplitudeSelector extends View {
    private final Paint paint = new Paint();
    /**
     * -1 marks an unset edge, and onDraw then uses the view's own edge instead. With only the left
     * edge at 40, the shading runs from 40 to the full width.
     */
    private float left = -1;
    private float right = -1;

    public AmplitudeSelector(Context context) {
        this(context, null);
    }

    public AmplitudeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x3329B6F6);
    }

    /**
     * @param side 1 = the left edge, 2 = the right edge
     */
    public void setDrawRect(float x, int side) {
        if (side == 1) {
            left = x;
        } else {
            right = x;
        }
        invalidate();
    }

    public void clear() {
        left = -1;
        right = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (left < 0 && right < 0) {
            return;
        }
        float from = left < 0 ? 0 : left;
        float to = right < 0 ? getWidth() : right;
        canvas.drawRect(from, 0, to, getHeight(), paint);
    }
}
