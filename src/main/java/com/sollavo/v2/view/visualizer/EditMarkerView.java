/*
 * A thin vertical bar with a circle at its foot that forwards touches to its EditMarkerListener.
 * onTouchEvent maps down, move and up/cancel to start, move and end, converting each x into the
 * parent's coordinates. Without a listener, the view handles touches like a plain View.
 */
package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A trim marker the user drags along the waveform; its listener hears the touches with their x in
 * the parent's coordinates.
 */
public class EditMarkerView extends View {

    public interface EditMarkerListener {
        void markerTouchStart(EditMarkerView sender, float x);

        void markerTouchMove(EditMarkerView sender, float x);

        void markerTouchEnd(EditMarkerView sender);
    }

    private final Paint paint = new Paint();
    private EditMarkerListener listener;

    public EditMarkerView(Context context) {
        this(context, null);
    }

    public EditMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF29B6F6);
    }

    /**
     * Overloads rather than overrides View.setOnTouchListener. Only the listener set here is
     * called from onTouchEvent.
     */
    public void setOnTouchListener(EditMarkerView.EditMarkerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        // getX is the view's position in its parent, so a touch 5 px into a marker placed at 120
        // is reported as 125.
        float x = getX() + event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.markerTouchStart(this, x);
                // Returning true on down claims the gesture, so the following move and up events
                // keep arriving at this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                listener.markerTouchMove(this, x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.markerTouchEnd(this);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getWidth() / 2f;
        canvas.drawRect(middle - 2, 0, middle + 2, getHeight(), paint);
        // The radius is half the width and the centre sits one radius above the bottom, so the
        // circle's lower edge touches the view's bottom.
        canvas.drawCircle(middle, getHeight() - middle, middle, paint);
    }
}
