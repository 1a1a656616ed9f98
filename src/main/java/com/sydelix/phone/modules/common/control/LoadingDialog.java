package com.sydelix.phone.modules.common.control;

import android.app.Dialog;
import android.content.Context;

/** A dialog with the given theme that shows the given layout (the app's loading spinner). */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int layoutResId, int themeResId) {
        super(context, themeResId);
        setContentView(layoutResId);
    }
}
