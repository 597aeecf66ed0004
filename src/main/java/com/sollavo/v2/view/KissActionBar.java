package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The action bar of a show or video screen; ActionBarListener carries out its actions.
 */
public class KissActionBar extends LinearLayout {

    /**
     * The actions a bar item can stand for; this class itself adds nothing to LinearLayout.
     */
    public enum ActionBarItemType {
        Share, GetInTouch, Download
    }

    public KissActionBar(Context context) {
        super(context);
    }

    public KissActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
