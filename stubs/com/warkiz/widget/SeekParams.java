/*
 * REPLACEMENT for IndicatorSeekBar's seeking report (see IndicatorSeekBar.java); the app reads
 * nothing from it.
 */
package com.warkiz.widget;

public class SeekParams {
    SeekParams() {
    }
}
