package com.quavalix.airpod.control;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Time base of the trial and of the notification throttles, and the date format of the analytics
 * bundle.
 */
public class DateUtils {

    public static long getCurrentMillis() {
        return System.currentTimeMillis();
    }

    // The date in the user's short date format, e.g. "12/17/2026".
    public static String getFormattedDate(Context context, long millis) {
        return DateFormat.getDateFormat(context).format(new Date(millis));
    }
}
