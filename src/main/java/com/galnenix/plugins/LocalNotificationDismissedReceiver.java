/*
 * Handles the broadcast sent when the chat notification is dismissed and empties the stored
 * message list.
 */
package com.galnenix.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;

public class LocalNotificationDismissedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalNotification.save(context, new JSONArray());
    }
}
