/*
 * Tests Contact against a fake contacts provider registered under the com.android.contacts
 * authority, and against a shadowed TelephonyManager whose SIM is ready and whose own number is
 * among the contacts. Phone contacts must come back sorted by name, with punctuation stripped and
 * the own number left out. The SMS picker must send to the checked contacts in the order they were
 * checked.
 */
package com.galnenix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.galnenix.AppActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
	private AppActivity activity;
	private ShadowTelephonyManager sim;

	/** The device's providers: phone rows, sorted as asked, and a media scanner giving the file's Uri. */
	public static class Device extends ContentProvider {
		static final List<String> COLUMNS = Arrays.asList("data1", "display_name");
		/**
		 * Static because Robolectric builds the provider from its class; setUp fills the rows
		 * before registering it.
		 */
		static String[][] rows;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The sort column is the first word of sortOrder, so for instance "display_name ASC"
			// gives index 1. sortOrder must name one of COLUMNS, and any sort direction is
			// ignored.
			int key = COLUMNS.indexOf(sortOrder.split(" ")[0]);
			Arrays.sort(rows, Comparator.comparing(r -> r[key]));
			// Only the projected columns are returned, each looked up by name in COLUMNS.
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] r : rows) {
				String[] values = new String[projection.length];
				for (int i = 0; i < values.length; i++)
					values[i] = r[COLUMNS.indexOf(projection[i])];
				c.addRow(values);
			}
			return c;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			// Answers any call with the file named by arg, as a Uri under EXTRA_STREAM.
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		sim = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		sim.setSimState(TelephonyManager.SIM_STATE_READY);
		sim.setLine1Number("650-555-0100");
		// "Me" holds the SIM's own number in another format and must not appear in the results.
		Device.rows = new String[][] { { "+1 650-555-0103", "Zoe" }, { "(650) 555-0100", "Me" },
				{ "650.555.0101", "Adam" }, { "650 555 0102", "Bea" } };
		Robolectric.setupContentProvider(Device.class, "com.android.contacts");
	}

	@Test
	public void phoneContactsAreSortedStrippedAndLeaveOutOwnNumber() {
		assertEquals("[{\"name\":\"Adam\",\"phone\":\"6505550101\"},{\"name\":\"Bea\",\"phone\":\"6505550102\"},"
				+ "{\"name\":\"Zoe\",\"phone\":\"+16505550103\"}]", Contact.getPhoneContacts());
		// After Cocos2dxHelper.init(null), contacts come back as [] and the SIM reads as not
		// ready.
		Cocos2dxHelper.init(null);
		assertEquals("[]", Contact.getPhoneContacts());
		assertFalse(Contact.isSimReady());
	}

	@Test
	public void simStateAndSms() {
		assertTrue(Contact.isSimReady());
		assertEquals("6505550100", Contact.getPhoneNumber());
		sim.setLine1Number(null);
		// A null line number gives "", and so does an absent SIM. sendSMS still goes through
		// SmsManager afterwards.
		assertEquals("", Contact.getPhoneNumber());
		sim.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertFalse(Contact.isSimReady());
		assertEquals("", Contact.getPhoneNumber());
		Contact.sendSMS("6505550101", "hi");
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("6505550101 hi", sent.getDestinationAddress() + " " + sent.getText());
	}

	@Test
	public void smsIntentGoesToTheCheckedContactsInOrder() {
		Contact.sendSMSIntent("join me", "pid", "Pick", "OK", "Cancel");
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The items are in name order: Adam, Bea, Zoe. Clicks on 2, 1, 0 and 1 check Zoe, Bea and
		// Adam, then uncheck Bea.
		dialog.clickOnItem(2);
		dialog.clickOnItem(1);
		dialog.clickOnItem(0);
		dialog.clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// Zoe comes before Adam because numbers follow the order of checking, not the list order,
		// and each number ends in ";".
		assertEquals("smsto:+16505550103;6505550101;", sms.getDataString());
		assertEquals("join me", sms.getStringExtra("sms_body"));
		// A fresh dialog with nothing checked starts no activity when OK is pressed.
		Contact.sendSMSIntent("join me", "pid", "Pick", "OK", "Cancel");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
