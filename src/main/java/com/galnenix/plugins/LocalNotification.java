/*
 * Keeps pending chat-message notifications as a JSON array in the "notification" SharedPreferences
 * under "msgs", and rebuilds a single notification (id 1) from that list each time the list
 * changes. sendNotification appends a record and shows it with ticker, vibration and sound. The
 * clear methods filter the list by sender or uuid and redraw it quietly; when the list ends up
 * empty, show cancels everything instead. The title is the newest message's name, or a count plus
 * a localized string when there are several, and the inbox lines are grouped per sender. Tapping
 * opens AppActivity with the newest sender as JSON, and dismissing triggers
 * LocalNotificationDismissedReceiver, which empties the stored list.
 */
package com.galnenix.plugins;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.galnenix.AppActivity;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalNotification {

    public static void sendNotification(Context context, String uuid, String text, String sender, String name) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("uuid", uuid);
            obj.put("sender", sender);
            obj.put("name", name);
            obj.put("text", text);
        } catch (Exception ex) {
            // ignore
        }
        JSONArray msgs = get(context);
        msgs.put(obj);
        // Must be saved before show, because show reads the list back from preferences rather than
        // taking it as an argument.
        save(context, msgs);
        show(context, true);
    }

    /**
     * newNotification true adds ticker, vibration and sound for a fresh arrival; false just
     * redraws the notification after the list has changed.
     */
    private static void show(Context context, boolean newNotification) {
        try {
            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            JSONArray msgs = get(context);
            if (msgs != null && msgs.length() > 0) {
                // The last element is the most recently appended message; it supplies the name,
                // text and sender.
                JSONObject obj = msgs.getJSONObject(msgs.length() - 1);
                String name = obj.getString("name");
                String text = obj.getString("text");
                String sender = obj.getString("sender");
                String title = name;
                // With three stored messages, the title becomes "3 " followed by the
                // notification_title string resource.
                if (msgs.length() > 1) {
                    title = msgs.length() + " " + getString(context, "notification_title");
                }

                // getIdentifier returns 0 when no drawable has this name, so the small icon then
                // stays 0.
                int smallIconID = 0;
                try {
                    smallIconID = context.getResources().getIdentifier("notif_icon", "drawable",
                            context.getPackageName());
                } catch (Exception ex) {
                    // ignore
                }

                Bitmap icon = null;
                try {
                    icon = BitmapFactory.decodeResource(context.getResources(),
                            context.getResources().getIdentifier("icon", "drawable", context.getPackageName()));

                } catch (Exception ex) {
                    // ignore
                }

                // The content info shows the total count of stored messages.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setDefaults(
                        Notification.DEFAULT_LIGHTS).setAutoCancel(true).setSmallIcon(smallIconID)
                        .setLargeIcon(icon).setContentTitle(title).setContentInfo(String.valueOf(msgs.length()));

                if (newNotification) {
                    mBuilder.setTicker(name + " " + text);
                    // Pattern in milliseconds: wait 100, vibrate 100, pause 100.
                    mBuilder.setVibrate(new long[]{100, 100, 100});
                    try {
                        // Builds an android.resource URI from the package name and the id of the
                        // raw resource named "notification".
                        Uri uri = Uri
                                .parse("android.resource://" + context.getPackageName() + "/"
                                        + context.getResources().getIdentifier("notification", "raw",
                                        context.getPackageName()));
                        mBuilder.setSound(uri);
                    } catch (Exception ex) {
                        // ignore
                    }
                }
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBigContentTitle(title);
                // One line per distinct sender, ordered newest sender first.
                Vector<String> msgStrings = getMessages(context, msgs);
                for (int i = 0; i < msgStrings.size(); i++)
                    inboxStyle.addLine(msgStrings.get(i));
                mBuilder.setStyle(inboxStyle);
                // Collapsed text is the line for the sender of the newest message.
                mBuilder.setContentText(msgStrings.get(0));

                JSONObject json = new JSONObject();
                try {
                    // The tap payload carries the newest message's sender as id, along with its
                    // name.
                    json.put("id", sender);
                    json.put("name", name);
                } catch (Exception ex) {
                    // ignore
                }
                Intent resultIntent = new Intent(context, AppActivity.class);
                resultIntent.putExtra("sender", json.toString());

                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent,
                // so a tap always sees the latest sender.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);

                Intent intent = new Intent(context, LocalNotificationDismissedReceiver.class);
                // Fires a broadcast to LocalNotificationDismissedReceiver when the user swipes the
                // notification away.
                resultPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 1, intent, 0);
                mBuilder.setDeleteIntent(resultPendingIntent);

                // A fixed id of 1 means each call replaces the one notification rather than adding
                // another.
                mNotificationManager.notify(1, mBuilder.getNotification());
            } else {
                // A null or empty list clears every notification this app has posted.
                mNotificationManager.cancelAll();
            }
        } catch (Exception ex) {
            Platform.printStackTrace(ex);
        }
    }

    /**
     * Walks from newest to oldest, first storing sender ids in ret as seen-markers and "name text"
     * in sample; when a sender repeats, its sample becomes the name plus
     * notification_multiple_messages. Example: messages A "hi", B "yo", A "ok" give A "ok" then B
     * "yo", then A again gives "A <multiple>"; the result is ["A <multiple>", "B yo"].
     */
    private static Vector<String> getMessages(Context context, JSONArray msgs) {
        HashMap<String, String> sample = new HashMap<String, String>();
        Vector<String> ret = new Vector<String>();
        try {
            int i = msgs.length();
            while (--i >= 0) {
                JSONObject obj = msgs.getJSONObject(i);
                String sender = obj.getString("sender");
                String name = obj.getString("name");
                String text = obj.getString("text");
                if (ret.contains(sender)) {
                    sample.put(sender, name + " " + getString(context, "notification_multiple_messages"));
                } else {
                    ret.add(sender);
                    sample.put(sender, name + " " + text);
                }
            }
            // Replaces each sender id in ret with that sender's line, keeping newest-first order.
            for (int n = 0; n < ret.size(); n++)
                ret.set(n, sample.get(ret.get(n)));
        } catch (Exception ex) {
            Platform.printStackTrace(ex);
        }
        return ret;
    }

    public static void save(Context context, JSONArray msgs) {
        try {
            // commit writes synchronously, so a get that follows sees the new list.
            SharedPreferences settings = context.getSharedPreferences("notification", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("msgs", msgs.toString());
            editor.commit();
        } catch (Exception ex) {
            // ignore
        }
    }

    public static JSONArray get(Context context) {
        JSONArray ret = null;
        try {
            SharedPreferences settings = context.getSharedPreferences("notification", Context.MODE_PRIVATE);
            // The "[]" default makes a missing key an empty array; a string that does not parse
            // leaves ret null.
            String msgs = settings.getString("msgs", "[]");
            ret = new JSONArray(msgs);
        } catch (Exception ex) {
            // ignore
        }
        return ret;
    }

    public static void clearNotificationFromSender(String sender) {
        try {
            Context context = Platform.currentContext();
            JSONArray newMsgs = new JSONArray();
            JSONArray msgs = get(context);
            // Keeps every message whose sender differs; a null or empty list results in an empty
            // array being saved.
            if (msgs != null && msgs.length() > 0) {
                for (int i = 0; i < msgs.length(); i++) {
                    JSONObject msg = msgs.getJSONObject(i);
                    String msgsender = msg.getString("sender");
                    if (!sender.equals(msgsender)) {
                        newMsgs.put(msg);
                    }
                }
            }
            save(context, newMsgs);
            show(context, false);
        } catch (Exception ex) {
            Platform.printStackTrace(ex);
        }
    }

    public static void clearNotificationWithUUID(String uuid) {
        try {
            Context context = Platform.currentContext();
            JSONArray newMsgs = new JSONArray();
            JSONArray msgs = get(context);
            if (msgs != null && msgs.length() > 0) {
                for (int i = 0; i < msgs.length(); i++) {
                    JSONObject msg = msgs.getJSONObject(i);
                    String msguuid = msg.getString("uuid");
                    // Same filter as above, but matching on each message's uuid.
                    if (!uuid.equals(msguuid)) {
                        newMsgs.put(msg);
                    }
                }
            }
            save(context, newMsgs);
            show(context, false);
        } catch (Exception ex) {
            Platform.printStackTrace(ex);
        }
    }

    public static void clearAllNotifications() {
        try {
            Context context = Platform.currentContext();
            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The visible notifications are cancelled before the stored list is emptied.
            mNotificationManager.cancelAll();
            save(context, new JSONArray());
        } catch (Exception ex) {

        }
    }

    /**
     * Looks up a string resource by name at runtime and returns "" when no such resource exists.
     */
    public static String getString(Context context, String name) {
        String ret = "";
        try {
            ret = context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
        } catch (Exception ex) {
            // ignore
        }
        return ret;
    }
}
