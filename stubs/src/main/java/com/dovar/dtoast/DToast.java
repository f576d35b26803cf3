// Stands in for DToast (com.dovar.dtoast): shows the given view in an android.widget.Toast; without
// a view, the text goes into a plain TextView.
package com.dovar.dtoast;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class DToast implements IToast {

    private final Context context;
    private View view;
    private int gravity = -1;

    private DToast(Context context) {
        this.context = context;
    }

    public static IToast make(Context context) {
        return new DToast(context);
    }

    @Override
    public IToast setView(View view) {
        this.view = view;
        return this;
    }

    @Override
    public IToast setText(int viewId, String text) {
        if (view == null) {
            view = new TextView(context);
        }
        View target = view.findViewById(viewId);
        if (target == null && view instanceof TextView) {
            target = view;
        }
        if (target instanceof TextView) {
            ((TextView) target).setText(text);
        }
        return this;
    }

    @Override
    public IToast setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    @Override
    public void show() {
        // This stub shows the view through android.widget.Toast, while the library adds it to a
        // window of its own.
        Toast toast = new Toast(context);
        toast.setView(view != null ? view : new TextView(context));
        toast.setDuration(Toast.LENGTH_SHORT);
        if (gravity != -1) {
            toast.setGravity(gravity, 0, 0);
        }
        toast.show();
    }
}
