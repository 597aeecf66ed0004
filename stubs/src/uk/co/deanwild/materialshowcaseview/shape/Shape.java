/*
 * Stand-in (stubs/) of materialshowcaseview's Shape: the outline of the hole a tooltip's mask
 * leaves around its target.
 */
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Path;
import android.view.View;

public interface Shape {

    /**
     * Adds the outline, centred on (x, y), to path.
     */
    void addTo(Path path, float x, float y, View target);
}
