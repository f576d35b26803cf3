// Stands in for DToast's IToast (com.dovar.dtoast): the chainable toast the app fills and shows.
package com.dovar.dtoast;

import android.view.View;

public interface IToast {

    IToast setView(View view);

    IToast setText(int viewId, String text);

    IToast setGravity(int gravity);

    void show();
}
