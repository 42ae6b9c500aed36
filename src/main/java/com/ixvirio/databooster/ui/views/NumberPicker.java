/*
 * Gives the data plan dialogs range, current-value and commit calls, which map onto the platform
 * NumberPicker's min, max and value.
 */
package com.ixvirio.databooster.ui.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Number picker of the data plan dialogs, on top of the platform's picker.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRange(int start, int end) {
        setMinValue(start);
        setMaxValue(end);
    }

    public void setCurrent(int current) {
        // The platform picker keeps the value within its min and max, so call setRange first.
        setValue(current);
    }

    public int getCurrent() {
        return getValue();
    }

    /**
     * Commits a value typed into the picker's text field, which the platform picker does when
     * the field loses focus.
     */
    public void validate() {
        clearFocus();
    }
}
