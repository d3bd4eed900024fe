// Stand-in for the Lobi SDK's progress dialog: the platform's spinning progress dialog.
package com.melvodor.lobi.libnakamap.components;

import android.app.ProgressDialog;
import android.content.Context;

public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Context context) {
        super(context);
    }
}
