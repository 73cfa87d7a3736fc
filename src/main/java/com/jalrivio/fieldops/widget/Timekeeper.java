/*
 * Empty subclass of RNWidgetProvider; it inherits all of its widget behavior unchanged.
 */
package com.jalrivio.fieldops.widget;

import com.reactnativeandroidwidget.RNWidgetProvider;

public class Timekeeper extends RNWidgetProvider {}
