/*
 * Handles each incoming cloud message. It holds a partial wake lock while it reads the sender and
 * payload extras, and it drops messages from senders on the locally stored block list. Other
 * messages are either forwarded to the running native game or queued in the "chatpending" table,
 * and then it decides which local notification, if any, to post. Picture messages also have their
 * embedded image written to the cache as a thumbnail. Every database lookup sets the platform
 * context and opens "db" first, since the receiver can run while the game is paused. RESULT_OK is
 * set on every path that does not throw.
 */
package com.galnenix.plugins.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.PowerManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galnenix.plugins.Database;
import com.galnenix.plugins.LocalNotification;
import com.galnenix.plugins.Platform;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class GcmBroadcastReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
        // The partial wake lock keeps the CPU on during the database and notification work; the
        // finally block releases it on every exit, including the early return for blocked senders.
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GCM");
        wakeLock.acquire();

		try
		{
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			String messageType = gcm.getMessageType(intent);

			// Send-error and deleted notices carry no chat payload, so they go straight to the
			// result code.
			if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
			{
				String uuid = intent.getStringExtra("uuid");
				String type = intent.getStringExtra("type");
				String senderId = intent.getStringExtra("sender");
				String name = intent.getStringExtra("name");
				String receiver = intent.getStringExtra("receiver");
				String message = intent.getStringExtra("message");
				String timestamp = intent.getStringExtra("timestamp");
				String version = intent.getStringExtra("version");

	            // Picture messages leave the message text out of the log, since it holds the
	            // encoded image; a missing "type" extra throws here, the outer catch logs it and
	            // no result code is set.
	            if (type.equals("picture"))
	                Platform.log("received: " + senderId + ", " + name + ", " + type + ", " + uuid + ", " + version);
	            else
	                Platform.log("received: " + senderId + ", " + name + ", " + type + ", " + message + ", " + uuid + ", " + version);

				// A blocked sender's message is acknowledged but never forwarded, stored or
				// notified.
				if (isBlocked(context, senderId))
				{
					setResultCode(Activity.RESULT_OK);
					return;
				}

				// The "version" extra is only logged; it is not copied into the JSON handed on.
				JSONObject json = new JSONObject();
				json.put("uuid", uuid);
				json.put("type", type);
				json.put("sender", senderId);
				json.put("name", name);
				json.put("receiver", receiver);
				json.put("message", message);
				json.put("timestamp", timestamp);

				boolean showNotification = true;

                // The thumbnail is written before onNewMessage is posted, and a failed decode or
                // save is logged inside parseImage without stopping the message.
                if (type.equals("picture"))
                    parseImage(message);

				// While the game runs, the JSON goes straight to native code, and the notification
				// is suppressed only when the sender matches the chat opened through
				// setCurrentChat.
				if (GcmHelper.gameRunning)
				{
					GcmHelper.SendMessage("onNewMessage", json.toString());
					if (senderId.equals(GcmHelper.currentChatPid))
						showNotification = false;
				}
				else
				{
					// Otherwise the JSON is stored as UTF-8 bytes under the message uuid, and
					// native code gets onNewMessage with an empty payload.
					Platform.setCurrentContext(context);
					Database.open("db");
					Database.createTable("chatpending");
					Database.setItem("chatpending", uuid, json.toString().getBytes("UTF8"));
					GcmHelper.SendMessage("onNewMessage", "");
				}

				if (showNotification)
				{
					// Command payloads are JSON with a "cmd" field; any parse or missing-field
					// error in this block is ignored and simply posts no notification.
					if (type.equals("command"))
					{
						try
						{
							JSONObject data = new JSONObject(message);
							String cmd = data.getString("cmd");         // cmd: delete [uuid], rate [uuid], match [uuid,status]

							if (cmd.equals("delete"))
							{
								String match_uuid = data.getString("uuid");
								LocalNotification.clearNotificationWithUUID(match_uuid);
							}
							else if (cmd.equals("match"))
							{
								String match_uuid = data.getString("uuid");
								// Match and rate notifications are posted only while the match
								// still has a row in the "match" table.
								if (!isDeleted(context, match_uuid))
								{
									int status = data.getInt("status");
									// Only statuses 4, 5 and 7 post a notification, each with its
									// own string resource; any other status posts nothing.
									if (status == 4)
										LocalNotification.sendNotification(context, match_uuid, LocalNotification.getString(context, "notification_expose"), senderId, name);
									else if (status == 5)
										LocalNotification.sendNotification(context, match_uuid, LocalNotification.getString(context, "notification_exposed"), senderId, name);
									else if (status == 7)
										LocalNotification.sendNotification(context, match_uuid, LocalNotification.getString(context, "notification_unlock"), senderId, name);
								}
							}
							else if (cmd.equals("rate"))
							{
								String match_uuid = data.getString("uuid");
								if (!isDeleted(context, match_uuid))
									LocalNotification.sendNotification(context, match_uuid, LocalNotification.getString(context, "notification_rated"), senderId, name);
							}
						}
						catch (Exception e)
						{
							
						}
					}
					else if (type.equals("picture"))
					{
						try
						{
							// Picture notifications are keyed by the match uuid inside the
							// payload, not by the message uuid.
							JSONObject data = new JSONObject(message);
							String match_uuid = data.getString("uuid");
							LocalNotification.sendNotification(context, match_uuid, LocalNotification.getString(context, "notification_picture"), senderId, name);
						}
						catch (Exception e)
						{
						}
					}
                    else
					{
						// Messages starting with "%%sticker" get the sticker text and all others
						// the generic message text, both keyed by the message uuid.
						if (message.startsWith("%%sticker"))
							LocalNotification.sendNotification(context, uuid, LocalNotification.getString(context, "notification_sticker"), senderId, name);
						else
							LocalNotification.sendNotification(context, uuid, LocalNotification.getString(context, "notification_message"), senderId, name);
					}
				}
			}

			setResultCode(Activity.RESULT_OK);
		}
		catch (Exception e)
		{
			Platform.printStackTrace(e);
		}
        finally
        {
            wakeLock.release();
        }
	}
	
	/**
	 * Returns true only when the lookup succeeds and finds null or an empty string; an exception
	 * is logged and returns false, so the notification still goes out.
	 */
	private boolean isDeleted(Context context, String uuid)
	{
		try
		{
			Platform.setCurrentContext(context);
			Database.open("db");
			Database.createTable("match");

			String data = Database.getItem("match", uuid);
			if (data == null || data.length() == 0)
				return true;
		}
		catch (Exception e)
		{
			Platform.printStackTrace(e);	
		}
		
		return false;
	}

	/**
	 * The "blocked" item is a JSON array of objects, and a sender matches an entry whose non-null
	 * "id" equals it exactly; for example, [{"id":"a"},{"id":null}] blocks only "a". A parse error
	 * is logged and the sender counts as not blocked.
	 */
	private boolean isBlocked(Context context, String sender)
	{
		try
		{
			Platform.setCurrentContext(context);
			Database.open("db");
			Database.createTable("base");

			String data = Database.getItem("base", "blocked");
			if (data != null && data.length() > 0)
			{
				JSONArray list = new JSONArray(data);
				for (int i = 0; i < list.length(); i++)
				{
					JSONObject obj = list.getJSONObject(i);
					if (!obj.isNull("id"))
					{
						String id = obj.getString("id");
						if (id.equals(sender))
						{
							return true;
						}
					}
				}
			}
 		}
		catch (Exception e)
		{
			Platform.printStackTrace(e);	
		}
		
		return false;
	}

    /**
     * Decodes the payload's "image" field, saves it at <cache>/thumbnail/<uuid>.preview with 50
     * passed to saveImage, and returns the bitmap, or null on any failure.
     */
    private Bitmap parseImage(String message)
    {
        Bitmap bitmap;
        try
        {
            JSONObject data = new JSONObject(message);
            String match_uuid = data.getString("uuid");
            String image_data = data.getString("image");

            String thumbnailDir = Platform.getCacheDir() + "/thumbnail/";
            String path = thumbnailDir + match_uuid + ".preview";
            // The uuid comes from the message, so a value such as "../x" resolves outside the
            // thumbnail folder and is rejected before any decoding.
            if (!isInsideFolder(thumbnailDir, path))
                throw new IllegalArgumentException("invalid match uuid: " + match_uuid);

            bitmap = Platform.decodeImage(image_data);

            Platform.saveImage(bitmap, 50, path);
        }
        catch (Exception e)
        {
            Platform.printStackTrace(e);
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Canonical paths resolve "." and ".." segments; the appended separator stops a sibling folder
     * such as "thumbnail2" from matching the "thumbnail" prefix. An IOException propagates to
     * parseImage's catch.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException
    {
        String base = new File(folder).getCanonicalPath() + File.separator;
        return new File(path).getCanonicalPath().startsWith(base);
    }
}
