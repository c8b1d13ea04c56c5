/*
 * Reads phone contacts and the device's own number through the Android telephony and contacts
 * providers, and sends SMS either directly or by opening a messaging app. Both contact readers
 * call getPhoneNumber to skip the user's own entry, and both normalize numbers by formatting and
 * then stripping separators. Every method gets its context from Cocos2dxHelper.getActivity.
 * getPhoneContacts returns a JSON array string. sendSMSIntent shows a multi-choice dialog of
 * contacts and turns the chosen ones into an smsto: intent.
 */
package com.galnenix.plugins;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;

import com.galnenix.obscure.R;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONObject;

public class Contact {
	/**
	 * Only the name and number columns are requested, and both readers look them up by column
	 * name.
	 */
	private static final String[] PHONES_PROJECTION = new String[] {
        Phone.DISPLAY_NAME, Phone.NUMBER
    };
	
	/**
	 * Sends one text at once through the default SmsManager with no sent or delivery intents, so
	 * the caller gets no result.
	 */
	public static void sendSMS (String number, String message) {
		SmsManager smsManager = SmsManager.getDefault ();
		smsManager.sendTextMessage (number, null, message, null, null);
	}
	// Check if SIM is ready
	public static boolean isSimReady () {
		// Returns false when no activity is available, or when the SIM state is anything other
		// than READY.
		if (Cocos2dxHelper.getActivity () != null) {
			TelephonyManager tm = (TelephonyManager) Cocos2dxHelper.getActivity ().getSystemService (Context.TELEPHONY_SERVICE);
			return (tm.getSimState () == TelephonyManager.SIM_STATE_READY);
		}
		return false;
	}
	// Get phone number
	public static String getPhoneNumber () {
		if (Cocos2dxHelper.getActivity () != null) {
			if (isSimReady ()) {
				TelephonyManager tm = (TelephonyManager) Cocos2dxHelper.getActivity ().getSystemService (Context.TELEPHONY_SERVICE);
				String line = tm.getLine1Number ();
				// A ready SIM may still report no line number.
				if (line == null) {
					return "";
				}
				String phone = PhoneNumberUtils.formatNumber (line);
				String number = PhoneNumberUtils.stripSeparators (phone);
				return number;
			}
		}
		return "";
	}
	// Get the phone contacts information 
	// Each person information return to JSON:{name,phone}
	// The information list return to JSON Array string: [info1,info2,...]
	public static String getPhoneContacts () {
		if (Cocos2dxHelper.getActivity () == null) {
			return "[]";
		} else {
			String mynumber = getPhoneNumber ();
			JSONArray info = new JSONArray ();
			ContentResolver resolver = Cocos2dxHelper.getActivity ().getContentResolver ();
			Cursor phoneCursor = null;
			try {
				phoneCursor = resolver.query (Phone.CONTENT_URI, PHONES_PROJECTION, null, null, "display_name ASC");
				int colPhoneNumber;
				int colDisplayName;
				
				if (phoneCursor != null) {
					colPhoneNumber = phoneCursor.getColumnIndex (Phone.NUMBER);
					colDisplayName = phoneCursor.getColumnIndex (Phone.DISPLAY_NAME);
					while (phoneCursor.moveToNext ()) {
						// Skips the user's own number.
						if (PhoneNumberUtils.compare (mynumber, phoneCursor.getString (colPhoneNumber))) {
							continue;
						}
						JSONObject contact = new JSONObject ();
						contact.put ("name", phoneCursor.getString (colDisplayName));
						String phone = PhoneNumberUtils.formatNumber (phoneCursor.getString (colPhoneNumber));
						String number = PhoneNumberUtils.stripSeparators (phone);
						contact.put ("phone", number);
						info.put (contact);
					}
					phoneCursor.close ();
				}
			} catch (Exception e) {
				Platform.printStackTrace (e);
			}
			return info.toString ();
		}
	}
	/**
	 * Names and normalized numbers go into parallel lists, so a dialog index picks the matching
	 * number from phone. The contacts query runs on the calling thread; only the dialog is shown
	 * on the UI thread.
	 */
	public static void sendSMSIntent (final String message, final String pid, final String instruction, final String ok, final String cancel) {
		try {
			Platform.log (message + "," + instruction);
			final ArrayList<String> items = new ArrayList<String> ();
			final ArrayList<String> phone = new ArrayList<String> ();
			// Holds checked indexes in the order they were ticked. Unticking removes by value
			// through Integer.valueOf, not by position.
			final ArrayList<Integer> selectedPhone = new ArrayList<Integer> ();
			
			String mynumber = getPhoneNumber ();
			ContentResolver resolver = Cocos2dxHelper.getActivity ().getContentResolver ();
			try {
				Cursor phoneCursor = resolver.query (Phone.CONTENT_URI, PHONES_PROJECTION, null, null, "display_name ASC");
				int colPhone, colName;
				
				if (phoneCursor != null) {
					colPhone = phoneCursor.getColumnIndex (Phone.NUMBER);
					colName = phoneCursor.getColumnIndex (Phone.DISPLAY_NAME);
					while (phoneCursor.moveToNext ()) {
						if (PhoneNumberUtils.compare (mynumber, phoneCursor.getString (colPhone))) {
							continue;
						}
						items.add (phoneCursor.getString (colName));
						String phoneNumber = PhoneNumberUtils.formatNumber (phoneCursor.getString (colPhone));
						String phoneStrip = PhoneNumberUtils.stripSeparators (phoneNumber);
						phone.add (phoneStrip);
					}
					phoneCursor.close ();
				}
			} catch (Exception ex) {
				ex.printStackTrace ();
			}
			
			final CharSequence[] cItems = items.toArray (new String[0]);
			// The Holo light dialog theme comes from a wrapper context rather than from the
			// activity's own theme.
			final ContextThemeWrapper ctw = new ContextThemeWrapper (Cocos2dxHelper.getActivity (), android.R.style.Theme_Holo_Light_Dialog);
			final AlertDialog.Builder builder = new AlertDialog.Builder (ctw);
			builder.setTitle (instruction);
			builder.setMultiChoiceItems (cItems, null, new DialogInterface.OnMultiChoiceClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int indexSelected, boolean isChecked) {
					if (isChecked) {
						selectedPhone.add (indexSelected);
					} else if (selectedPhone.contains (indexSelected)) {
						// Else, if the item is already in the array, remove it
						selectedPhone.remove (Integer.valueOf (indexSelected));
					}
				}
			}).setPositiveButton (ok, new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int id) {
					// Nothing happens when no contact is checked. Ticking indexes 2 then 0 yields
					// "smsto:<phone 2>;<phone 0>;" with a trailing separator, and the message goes
					// in sms_body.
					if (selectedPhone.size () > 0) {
						try {
							String mulPhone = "";
							for (int i = 0; i < selectedPhone.size (); i ++) {
	                        	mulPhone += phone.get (selectedPhone.get (i)) + ";";
	                        }
							
							Intent smsIntent = new Intent (Intent.ACTION_SENDTO);
							String uri = "smsto:" + mulPhone;
							smsIntent.setData (Uri.parse (uri));
							smsIntent.putExtra ("sms_body", message);
							Cocos2dxHelper.getActivity ().startActivity (smsIntent);
							// Applies a slide animation to the transition into the messaging app.
							Cocos2dxHelper.getActivity ().overridePendingTransition (R.anim.slide_in_left, R.anim.slide_out_right);
						} catch (Exception e) {
							Platform.printStackTrace (e);
						}
					}
				}
			}).setNegativeButton (cancel, new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int id) {}
			});
			
			// The dialog is created and shown on the UI thread, while all the work above may run
			// on the calling thread.
			Cocos2dxHelper.getActivity ().runOnUiThread (new Runnable () {
			    @Override
			    public void run () {
			    	AlertDialog dialog = builder.create ();
			        dialog.show ();
			    }
			});
		} catch (Exception e) {
			Platform.printStackTrace (e);
		}
	}
}
