/*
 * Stand-in (stubs/) of materialshowcaseview's MaterialShowcaseSequence: tooltips shown one after
 * another, each when the one before is dismissed. The sequence shows once: how far it got is kept
 * under its id in the SharedPreferences "material_showcaseview_prefs", and start() goes on from
 * there.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {

    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();
    private int position;
    private final IShowcaseListener itemListener = new IShowcaseListener() {
        @Override
        public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
        }

        @Override
        public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
            position++;
            MaterialShowcaseView.prefs(activity).edit().putInt("sequence_" + sequenceId, position).apply();
            showCurrent();
        }
    };

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    /**
     * Adds a tooltip with the config's delay, mask colour and shape as they are now.
     */
    public MaterialShowcaseSequence addSequenceItem(View target, String content, String dismissText) {
        MaterialShowcaseView item = new MaterialShowcaseView.Builder(activity)
                .setTarget(target)
                .setContentText(content)
                .setDismissText(dismissText)
                .build();
        item.setConfig(config);
        item.setListener(itemListener);
        items.add(item);
        return this;
    }

    public void start() {
        position = MaterialShowcaseView.prefs(activity).getInt("sequence_" + sequenceId, 0);
        showCurrent();
    }

    private void showCurrent() {
        if (position < items.size()) {
            items.get(position).show();
        }
    }
}
