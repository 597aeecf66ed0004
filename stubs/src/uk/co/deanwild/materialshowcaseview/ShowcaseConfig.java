/*
 * Stand-in (stubs/) of materialshowcaseview's ShowcaseConfig: the delay, mask colour and shape of
 * the tooltips of a MaterialShowcaseSequence; each item takes them when it is added.
 */
package uk.co.deanwild.materialshowcaseview;

import uk.co.deanwild.materialshowcaseview.shape.CircleShape;
import uk.co.deanwild.materialshowcaseview.shape.Shape;

public class ShowcaseConfig {

    long delay;
    int maskColor = MaterialShowcaseView.DEFAULT_MASK_COLOUR;
    Shape shape = new CircleShape();

    public ShowcaseConfig() {
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }
}
