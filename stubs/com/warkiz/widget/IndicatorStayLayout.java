/*
 * REPLACEMENT for IndicatorSeekBar's IndicatorStayLayout (see IndicatorSeekBar.java): a vertical
 * layout that holds seek bars, which draw their own indicator.
 */
package com.warkiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class IndicatorStayLayout extends LinearLayout {
    public IndicatorStayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
