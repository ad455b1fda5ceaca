/*
 * A Dialog built with the given theme that shows the given layout resource as its content.
 */
package com.fenbetix.fenbetix3.view;

import android.app.Dialog;
import android.content.Context;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme, int layout) {
        super(context, theme);
        setContentView(layout);
    }
}
