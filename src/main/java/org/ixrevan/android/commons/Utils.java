/*
 * Static helpers for the app's screens: the installed version name, whether a network is
 * connected, and a message dialog with an OK button.
 */
package org.ixrevan.android.commons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {
    /**
     * The app's versionName, or an empty string when it can't be read.
     */
    public static String getSoftVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only if the package manager doesn't know this app's own package name.
            return "";
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and the check makes that
        // case false instead of a NullPointerException.
        return info != null && info.isConnected();
    }

    /**
     * Shows text in a dialog with an OK button.
     */
    public static void showPopupMessage(String text, Activity activity) {
        // The builder needs the Activity, not a plain Context, to show a window; the null listener
        // lets OK just dismiss the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
