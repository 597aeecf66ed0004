/*
 * Stand-in (stubs/) of materialshowcaseview's RectangleShape: a rectangle of a given size (px)
 * centred on the target.
 */
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Path;
import android.view.View;

public class RectangleShape implements Shape {

    private final int width;
    private final int height;

    public RectangleShape(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void addTo(Path path, float x, float y, View target) {
        path.addRect(x - width / 2f, y - height / 2f, x + width / 2f, y + height / 2f, Path.Direction.CW);
    }
}
