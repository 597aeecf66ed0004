package com.sollavo.v2.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.bralevio.v2.rc.R;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.shape.CircleShape;
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

/**
 * Tooltip wrapper
 */
public class Tutorial {
    /**
     * Tooltips config
     */
    ShowcaseConfig config;
    Context context;
    int color;

    /**
     * @param context The context
     */

    public Tutorial(Context context) {
        this.context = context;
        this.color = ContextCompat.getColor(context, R.color.gray8);
        // Keeps the gray8 RGB but sets alpha to 238 of 255, about 93 percent opaque, so the screen
        // behind the mask stays faintly visible.
        this.color = Color.argb(238, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Shows tooltips sequence
     *
     * @param name     The name of tutorial sequence. must be only one tutorial with this id.
     * @param activity The context
     * @param text     The tooltip multiple text.
     * @param views    The tooltip pointers
     */
    public void showSequenceTooltip(String name, Activity activity, String[] text, View... views) {
        // A new config is built on each call so sequences do not share their shape or delay
        // settings.
        config = new ShowcaseConfig();
        config.setDelay(500);
        config.setMaskColor(color);
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(activity, name);
        sequence.setConfig(config);
        // Views decide the length: missing texts become empty strings, extra texts are ignored,
        // and null views are skipped but still use up their text index.
        for (int i = 0; i < views.length; i++) {
            String s = text.length <= i ? "" : text[i];
            if (views[i] == null) continue;
            if (views[i] instanceof TabLayout){
                // The config object is shared by the whole sequence, so changing the shape here
                // may also affect items added earlier, depending on when the library reads it.
                config.setShape(new RectangleShape(150, 150));
            } else {
                config.setShape(new CircleShape());
            }
            sequence.addSequenceItem(views[i], s, "GOT IT");
        }
        sequence.start();
    }

    /**
     * Shows a single tooltip
     *
     * @param activity    The tooltip activity
     * @param target      The target view for tooltip
     * @param id          The tutorial id (must be unique)
     * @param text        The text for tooltip
     * @param delayBefore Delay of show
     */

    public void showSingleTooltip(final Activity activity, final View target, String id, String text, int delayBefore) {
        // Unlike the overload with a listener, this one returns quietly on a null target or
        // activity and logs any builder exception instead of throwing.
        if (target == null || activity == null) return;
        try {
            new MaterialShowcaseView.Builder(activity)
                    .setTarget(target)
                    .setDismissText("GOT IT")
                    .setContentText(text)
                    .setContentTextColor(Color.WHITE)
                    .setDelay(delayBefore)
                    .singleUse(id) // provide a unique ID used to ensure it is only shown once
                    .setMaskColour(color)
                    .show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows a single tooltip with a listener
     *
     * @param activity    The tooltip activity
     * @param target      The target view for tooltip
     * @param id          The tutorial id (must be unique)
     * @param text        The text for tooltip
     * @param delayBefore Delay of show
     * @param listener    The showcase listener
     */

    public void showSingleTooltip(final Activity activity, final View target, String id, String text, int delayBefore, IShowcaseListener listener) {
        // Has no null check or try block, so a null activity or target reaches the builder
        // directly.
        new MaterialShowcaseView.Builder(activity)
                .setTarget(target)
                .setDismissText("GOT IT")
                .setContentText(text)
                .setContentTextColor(Color.WHITE)
                .setDelay(delayBefore)
                .singleUse(id) // provide a unique ID used to ensure it is only shown once
                .setMaskColour(color)
                .setListener(listener)
                .show();
    }
}
