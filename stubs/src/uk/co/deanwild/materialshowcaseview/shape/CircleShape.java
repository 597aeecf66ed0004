/*
 * Stand-in (stubs/) of materialshowcaseview's CircleShape: a circle just around the target.
 */
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Path;
import android.view.View;

public class CircleShape implements Shape {

    public CircleShape() {
    }

    @Override
    public void addTo(Path path, float x, float y, View target) {
        path.addCircle(x, y, (float) Math.hypot(target.getWidth(), target.getHeight()) / 2, Path.Direction.CW);
    }
}
