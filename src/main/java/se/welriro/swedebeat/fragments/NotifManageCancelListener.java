/*
 * Records in the given SharedPreferences that the notification-management notice was seen by
 * writing SHOWN_NOTIF_MANAGE as true when its dialog is cancelled, for instance with the back
 * button; apply() saves asynchronously.
 */
package se.welriro.swedebeat.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * OnCancelListener that marks the notification management notice as shown.
 */
class NotifManageCancelListener implements DialogInterface.OnCancelListener {
    final PlaybackFragment owner;
    final SharedPreferences sp;

    NotifManageCancelListener(final PlaybackFragment f, final SharedPreferences p) {
        owner = f;
        sp = p;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        sp.edit().putBoolean("SHOWN_NOTIF_MANAGE", true).apply();
    }
}
