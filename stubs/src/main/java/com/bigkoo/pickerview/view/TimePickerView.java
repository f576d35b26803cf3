// Stands in for Android-PickerView's TimePickerView (com.bigkoo.pickerview.view): an
// android.widget.DatePicker added to the decor view, reporting each picked date to the change
// listener.
package com.bigkoo.pickerview.view;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;

public class TimePickerView {

    private final TimePickerBuilder options;
    private final DatePicker picker;

    public TimePickerView(TimePickerBuilder options) {
        this.options = options;
        picker = new DatePicker(options.context);
        if (options.startDate != null) {
            picker.setMinDate(options.startDate.getTimeInMillis());
        }
        if (options.endDate != null) {
            picker.setMaxDate(options.endDate.getTimeInMillis());
        }
        Calendar date = options.date != null ? options.date : Calendar.getInstance();
        picker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
                (view, year, month, day) -> {
                    if (options.timeSelectChangeListener != null) {
                        Calendar picked = Calendar.getInstance();
                        picked.set(year, month, day);
                        options.timeSelectChangeListener.onTimeSelectChanged(picked.getTime());
                    }
                });
    }

    public void show() {
        ViewGroup decorView = options.decorView;
        if (decorView == null && options.context instanceof Activity) {
            decorView = (ViewGroup) ((Activity) options.context).getWindow().getDecorView();
        }
        // This stub has no dismiss, so the picker stays in the decor view once added; the library
        // can remove it.
        if (decorView != null && picker.getParent() == null) {
            decorView.addView(picker);
        }
    }
}
