/*
 * Cancel action of the screen-record retry dialog: turns recording off for now and in settings,
 * reports it, and continues loading.
 */
package com.dratavia.main_course;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.dratavia.core.AppSettings;

class RecordCancelClickListener implements View.OnClickListener {
    final CourseActivity activity;
    final DialogFragment fragment;

    RecordCancelClickListener(CourseActivity courseActivity, DialogFragment dialogFragment) {
        this.activity = courseActivity;
        this.fragment = dialogFragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.dismissAllowingStateLoss();
        // Goes through the static instance, while loading continues on the activity given to the
        // constructor.
        CourseActivity.mActivity.isScreenRecord = false;
        AppSettings.INSTANCE.setScreenRecordEnabled(false);
        CourseActivity.callCocos("onAuthRecord", "0");
        this.activity.existResourceNext();
    }
}
