package com.quavalix.airpod.control;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

public class DialogUtils {

    // Shows an alert dialog with the text and an OK button; a null title shows none.
    public static void showAlertDialogWithText(Activity activity, String title, String text) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
