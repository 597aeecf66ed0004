/*
 * Draws amplitude bars centred vertically and shades the parts outside two x offsets.
 * RecordingSampler feeds it in two ways: addAmplitude appends live bars and drops the oldest once
 * they exceed what fits at 3 px each, and setWave replaces the list with a whole take. getBarCount
 * tells the sampler how many bars that whole take should have. Every mutator calls invalidate.
 */
package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The waveform of a take: bars of amplitude (0..1) from left to right, the newest at the right
 * while recording. Outside the cut offsets the wave is shaded.
 */
public class VisualizerView extends View {
    private static final int BAR_WIDTH = 3;

    private final List<Float> amplitudes = new ArrayList<Float>();
    private final Paint wavePaint = new Paint();
    private final Paint shadePaint = new Paint();
    /**
     * -1 means no offset. onDraw shades on the left only for values above zero, and on the right
     * only for values inside the width.
     */
    private int leftOffset = -1;
    private int rightOffset = -1;

    public VisualizerView(Context context) {
        this(context, null);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint.setColor(0xFFE53935);
        shadePaint.setColor(0x99000000);
    }

    public void setLeftOffset(int x) {
        leftOffset = x;
        invalidate();
    }

    public void setRightOffset(int x) {
        rightOffset = x;
        invalidate();
    }

    public void clearOffsets() {
        leftOffset = -1;
        rightOffset = -1;
        invalidate();
    }

    public void clear() {
        amplitudes.clear();
        invalidate();
    }

    /**
     * One more bar while recording.
     */
    void addAmplitude(float amplitude) {
        amplitudes.add(amplitude);
        // A 300 px wide view fits 100 bars, so the 101st bar pushes out the first and the newest
        // stays at the right. Before layout the width is 0, and one bar is kept.
        int fitting = Math.max(1, getWidth() / BAR_WIDTH);
        while (amplitudes.size() > fitting) {
            amplitudes.remove(0);
        }
        invalidate();
    }

    /**
     * The whole take spread over the view's width.
     */
    void setWave(List<Float> wave) {
        amplitudes.clear();
        amplitudes.addAll(wave);
        invalidate();
    }

    int getBarCount() {
        return Math.max(1, getWidth() / BAR_WIDTH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        // The width is shared by whichever is larger, the bars held or the bars that fit. 100 bars
        // on 300 px stay 3 px wide, while 304 bars would get about 0.99 px and are clamped to 1
        // px.
        float barWidth = amplitudes.isEmpty() ? BAR_WIDTH : Math.max(1f, (float) getWidth() / Math.max(amplitudes.size(), getBarCount()));
        for (int i = 0; i < amplitudes.size(); i++) {
            // Silence still draws a 1 px line.
            float barHeight = Math.max(1f, amplitudes.get(i) * height);
            float left = i * barWidth;
            // Subtracting 1 leaves a one-pixel gap between neighbouring bars.
            canvas.drawRect(left, (height - barHeight) / 2, left + barWidth - 1, (height + barHeight) / 2, wavePaint);
        }
        if (leftOffset > 0) {
            canvas.drawRect(0, 0, leftOffset, height, shadePaint);
        }
        if (rightOffset >= 0 && rightOffset < getWidth()) {
            canvas.drawRect(rightOffset, 0, getWidth(), height, shadePaint);
        }
    }
}
