/*
 * Shows a titled message dialog whose only button, OK, just dismisses it.
 */
package com.dalronex.android.lineskip.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A message dialog with one OK button.
 */
public class MyAlert {

    public static void okAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show();
    }
}
