/*
 * Stand-in (stubs/) of materialshowcaseview's MaterialShowcaseView: a tooltip. show() waits its
 * delay, then adds the tooltip over the activity's content: a mask with a hole of its shape around
 * the target, its content text and its dismiss text, placed on the half of the screen away from
 * the target. Clicking the dismiss text (or hide()) removes it. A tooltip with a single-use id
 * shows once: shown ids are kept in the SharedPreferences "material_showcaseview_prefs".
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.deanwild.materialshowcaseview.shape.CircleShape;
import uk.co.deanwild.materialshowcaseview.shape.Shape;

/**
 * Tooltip view: show() posts its delay on the main looper, then display() attaches the view
 * full-size over the activity's content, and onDraw() paints the mask with a shape-shaped hole at
 * the target's centre until hide() removes it. In this stub the tooltip appears and disappears at
 * once, unlike the library, which fades it in and out.
 */
public class MaterialShowcaseView extends FrameLayout {

    static final int DEFAULT_MASK_COLOUR = 0xDD000000;

    private final Activity activity;
    private final LinearLayout textBox;
    private final TextView contentView;
    private final TextView dismissView;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private View target;
    private Shape shape = new CircleShape();
    private long delay;
    private String singleUseId;
    private IShowcaseListener listener;

    MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        // The mask takes the touches meant for the screen below it.
        setClickable(true);
        maskPaint.setColor(DEFAULT_MASK_COLOUR);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textBox = new LinearLayout(activity);
        textBox.setOrientation(LinearLayout.VERTICAL);
        textBox.setPadding(padding, padding, padding, padding);
        contentView = new TextView(activity);
        contentView.setTextColor(Color.WHITE);
        dismissView = new TextView(activity);
        dismissView.setTextColor(Color.WHITE);
        dismissView.setTypeface(Typeface.DEFAULT_BOLD);
        dismissView.setPadding(0, padding, 0, 0);
        dismissView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        textBox.addView(contentView);
        textBox.addView(dismissView);
        addView(textBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    void setConfig(ShowcaseConfig config) {
        delay = config.delay;
        maskPaint.setColor(config.maskColor);
        shape = config.shape;
    }

    void setListener(IShowcaseListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the tooltip after its delay, unless its single-use id was shown before or the
     * activity is finishing by then.
     */
    public MaterialShowcaseView show() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing() && (singleUseId == null || !prefs(activity).getBoolean("status_" + singleUseId, false))) {
                    display();
                }
            }
        }, delay);
        return this;
    }

    private void display() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        boolean targetInUpperHalf = false;
        if (target != null) {
            int[] targetAt = new int[2];
            int[] contentAt = new int[2];
            target.getLocationInWindow(targetAt);
            content.getLocationInWindow(contentAt);
            targetInUpperHalf = targetAt[1] - contentAt[1] + target.getHeight() / 2 < content.getHeight() / 2;
        }
        ((LayoutParams) textBox.getLayoutParams()).gravity = targetInUpperHalf ? Gravity.BOTTOM : Gravity.TOP;
        // Attached at once with no fade-in, unlike the library, which animates the tooltip's
        // appearance.
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (singleUseId != null) {
            prefs(activity).edit().putBoolean("status_" + singleUseId, true).apply();
        }
        if (listener != null) {
            listener.onShowcaseDisplayed(this);
        }
    }

    /**
     * Removes the tooltip, as clicking its dismiss text does, and tells the listener.
     */
    public void hide() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
            if (listener != null) {
                listener.onShowcaseDismissed(this);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        maskPath.reset();
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (target != null) {
            int[] targetAt = new int[2];
            int[] maskAt = new int[2];
            target.getLocationInWindow(targetAt);
            getLocationInWindow(maskAt);
            shape.addTo(maskPath, targetAt[0] - maskAt[0] + target.getWidth() / 2f,
                    targetAt[1] - maskAt[1] + target.getHeight() / 2f, target);
        }
        canvas.drawPath(maskPath, maskPaint);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE);
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentView.setText(text);
            return this;
        }

        public Builder setContentTextColor(int color) {
            view.contentView.setTextColor(color);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissView.setText(text);
            return this;
        }

        public Builder setDelay(int delay) {
            view.delay = delay;
            return this;
        }

        public Builder singleUse(String id) {
            view.singleUseId = id;
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.maskPaint.setColor(colour);
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            view.listener = listener;
            return this;
        }

        MaterialShowcaseView build() {
            return view;
        }

        public MaterialShowcaseView show() {
            return view.show();
        }
    }
}
