/*
 * Stand-in (stubs/) of the support library's MediaRouteButton (mediarouter-v7 is not served): a
 * view with the word "Cast"; CastButtonFactory.setUpMediaRouteButton makes its click connect to or
 * disconnect from the stand-in Cast device.
 */
package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class MediaRouteButton extends TextView {

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Shows the word Cast; the library's button draws an icon instead.
        setText("Cast");
        setGravity(Gravity.CENTER);
    }
}
