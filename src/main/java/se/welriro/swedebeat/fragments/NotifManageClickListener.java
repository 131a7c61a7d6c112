/*
 * Handles a button on the notification-management dialog by writing SHOWN_NOTIF_MANAGE as true to
 * the given SharedPreferences and then dismissing the dialog; which is ignored, so every button is
 * treated the same.
 */
package se.welriro.swedebeat.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * OnClickListener that marks the notification management notice as shown.
 */
class NotifManageClickListener implements DialogInterface.OnClickListener {
    final PlaybackFragment owner;
    final SharedPreferences sp;

    NotifManageClickListener(final PlaybackFragment f, final SharedPreferences p) {
        owner = f;
        sp = p;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        sp.edit().putBoolean("SHOWN_NOTIF_MANAGE", true).apply();
        dialog.dismiss();
    }
}
