/*
 * Checks how LocalNotification groups messages. setUp sends three messages from two senders, and
 * the tests expect exactly one posted notification, with id 1. That notification is an inbox-style
 * summary with one line per sender, the most recent sender first. The tests also check where the
 * tap and delete intents lead. They check how clearing by sender, by UUID, or everything rebuilds
 * or cancels that notification and empties the stored list that get returns.
 */
package com.galnenix.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.galnenix.AppActivity;
import com.galnenix.obscure.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private Application app;
	private ShadowNotificationManager nm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		nm = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
		Platform.setCurrentContext(app);
		// Two messages from sender id "a", named "A", and one from "b", named "B". The arguments
		// are the message UUID, the text, the sender id and the sender name, as the assertions
		// below read them back.
		LocalNotification.sendNotification(app, "u1", "hi", "a", "A");
		LocalNotification.sendNotification(app, "u2", "ok", "a", "A");
		LocalNotification.sendNotification(app, "u3", "yo", "b", "B");
	}

	@After
	public void tearDown() {
		Platform.setCurrentContext(null);
	}

	@Test
	public void groupsMessagesIntoOneInboxNotification() throws Exception {
		Notification n = nm.getNotification(1);
		assertEquals(1, nm.size());
		// The title counts messages, not senders: 3 here.
		assertEquals("3 " + app.getString(R.string.notification_title), n.extras.getString(Notification.EXTRA_TITLE));
		// Sender b sent last, so its line comes first and shows its text. Sender a has two
		// messages, so its line shows the multiple-messages string instead of a text.
		assertArrayEquals(new CharSequence[] { "B yo", "A " + app.getString(R.string.notification_multiple_messages) },
				n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
		// The sender extra holds the most recent sender as JSON with its id and name.
		assertEquals("{\"id\":\"b\",\"name\":\"B\"}", tap.getStringExtra("sender"));

		n.deleteIntent.send();
		// The delete intent is only delivered once the main looper is idled. After that the stored
		// message list must be empty.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, LocalNotification.get(app).length());
	}

	@Test
	public void clearsRebuildSilentlyOrCancel() {
		LocalNotification.clearNotificationFromSender("a");
		Notification n = nm.getNotification(1);
		assertEquals("B", n.extras.getString(Notification.EXTRA_TITLE));
		assertNull(n.tickerText);
		// With one sender left, the title becomes that sender's name. The rebuilt notification has
		// no ticker text and no vibration, so the update is silent.
		assertNull(n.vibrate);
		LocalNotification.clearNotificationWithUUID("u3");
		// Clearing the last message by UUID cancels the notification rather than posting an empty
		// one.
		assertEquals(0, nm.size());

		LocalNotification.sendNotification(app, "u4", "hey", "c", "C");
		LocalNotification.clearAllNotifications();
		assertEquals(0, nm.size());
		assertEquals(0, LocalNotification.get(app).length());
	}
}
