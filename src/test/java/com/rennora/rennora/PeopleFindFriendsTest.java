/*
 * Drives the find-buddies flow of MainActivity against the backend, with PhoneContacts answering
 * the app's address-book queries. The first test seeds two contacts. One has a number that matches
 * a registered user. The test follows that match and invites the other contact, then checks the
 * follow on the backend and the SMS the app sent. The second test skips the contacts step,
 * searches by name and checks that a follow request reaches a private user. PhoneContacts keeps
 * its rows in a static list, so that list is emptied before each test.
 */
package com.rennora.rennora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;

import com.rennora.rennora.events.ViewBuddiesEvent;
import com.rennora.rennora.utils.BusProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** J26: finding friends among the phone's contacts and by search, following and inviting them. */
public class PeopleFindFriendsTest extends PeopleTestSupport {

	@Before
	public void emptyAddressBook() {
		// The list is static and shared by every provider instance and every test, so without
		// clearing it an earlier test's contacts would appear in this one.
		PhoneContacts.sContacts.clear();
	}

	@Test
	public void followAContactOnRennoraAndTextAnInviteToAnother() throws Exception {
		final String me = newUser("Ada", true);
		final String friend = newUser("Carla", true);
		// The backend number and the contact number differ in country code and punctuation. The
		// test still expects the app to match them, because it later finds the row under the
		// account name "Carla Tester" rather than the contact name "Carla C".
		sBackend.setPhoneNumber(friend, "+1 555 123 4567");
		PhoneContacts.add("Carla C", "(555) 123-4567");
		PhoneContacts.add("Dan D", "555-765-4321");
		// Registers PhoneContacts under ContactsContract.AUTHORITY, so content-resolver queries on
		// the contacts authority are answered from sContacts.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		MainActivity main = startAs(me);
		// Posting this event on the bus is how these tests bring up the buddies screen; the texts
		// awaited next are on it.
		BusProvider.post(new ViewBuddiesEvent(me));
		View root = main.getWindow().getDecorView();

		awaitText(root, "Find buddies in your contacts").performClick();
		awaitText(root, "Skip").performClick();
		// The right-hand button acts on its own row. For Carla, who has an account, it marks a
		// follow. For Dan, who has none, it marks an invite. The action-bar next button then
		// submits both, as the checks below confirm.
		near(awaitText(root, "Carla Tester"), R.id.buddy_row_button_right).performClick();
		near(awaitText(root, "Dan D"), R.id.buddy_row_button_right).performClick();
		main.findViewById(R.id.find_buddies_actionbar).findViewById(R.id.actionBarNextButton).performClick();

		// The follow reaches the backend some time after the tap, so the test polls the backend
		// instead of asserting at once.
		waitUntil("Carla followed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sBackend.follows(me, friend);
			}
		});
		// Robolectric's SmsManager shadow records the last text sent. Its destination is Dan's
		// number exactly as the contact stores it, and its body names the sender, Ada.
		assertEquals("555-765-4321", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().contains("Ada"));
	}

	@Test
	public void searchFindsPeopleOutsideTheContactsToFollow() throws Exception {
		final String me = newUser("Ada", true);
		final String found = newUser("Zelda", false);
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		MainActivity main = startAs(me);
		BusProvider.post(new ViewBuddiesEvent(me));
		View root = main.getWindow().getDecorView();

		awaitText(root, "Find buddies in your contacts").performClick();
		awaitText(root, "Skip").performClick();
		final EditText search = (EditText) main.findViewById(R.id.search_edit);
		waitUntil("the search box", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return search.isShown();
			}
		});
		search.setText("Zelda");
		near(awaitText(root, "Zelda Tester"), R.id.buddy_row_button_right).performClick();
		main.findViewById(R.id.find_buddies_actionbar).findViewById(R.id.actionBarNextButton).performClick();

		waitUntil("a request to Zelda", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sBackend.hasRequested(me, found);
			}
		});
	}

	/** The device's address book: contacts with one phone number each. */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * Each row is {id, display name, number}. Ids are strings because query compares them with
		 * the string selectionArgs.
		 */
		static final List<String[]> sContacts = new ArrayList<String[]>();

		static void add(String name, String number) {
			// Ids are 1-based positions. After the list is cleared, add("Carla C", ...) gets id
			// "1" and add("Dan D", ...) gets id "2".
			sContacts.add(new String[] {String.valueOf(sContacts.size() + 1), name, number});
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded; it holds no state of its own beyond
			// the static list.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The contacts URI yields one row per contact, each with HAS_PHONE_NUMBER "1". The
			// projection, selection and sort order are ignored.
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
				for (String[] contact : sContacts) {
					cursor.addRow(new Object[] {contact[0], contact[1], "1"});
				}
				return cursor;
			}
			// Any other URI gets a cursor with phone columns, which stays empty unless the URI is
			// the phone content URI.
			MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL});
			if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
				for (String[] contact : sContacts) {
					// Only selectionArgs[0] is read, and it is matched against the contact id. For
					// example, args {"2"} return Dan's single mobile row with 555-765-4321. Null
					// args return no rows, and the selection string itself is never read.
					if (selectionArgs != null && contact[0].equals(selectionArgs[0])) {
						cursor.addRow(new Object[] {contact[0], contact[1], contact[2],
								ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null});
					}
				}
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// The provider is read-only: this method and the write methods below return null or 0
			// and change nothing.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
