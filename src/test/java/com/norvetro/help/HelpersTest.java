/*
 * Runs Robolectric tests of helpers from several packages. They cover Preferences round trips for
 * each kind, Connection's network check, and Notif posting and cancelling. They also cover
 * CodeText encryption and hex, ColorGenerator's colors by label, and the Database helper's file
 * name and upgrade. Every test uses the test Application as its context.
 */
package com.norvetro.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norvetro.sfnp.ColorGenerator;
import com.norvetro.sfnp.MainActivity;
import com.norvetro.sfnp.R;
import com.norvetro.sfnp.database.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	/**
	 * Robolectric sets up a fresh Application for each test, so preferences, notifications and the
	 * database start empty.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void preferencesStoreEachKind() throws Exception {
		Preferences.setStringPreferences(app, "p", "s", "текст");
		Preferences.setIntPreferences(app, "p", "i", 7);
		// 1L << 40 is 1099511627776, beyond int range, so the round trip shows the long setter
		// does not truncate.
		Preferences.setLongPreferences(app, "p", "l", 1L << 40);
		Preferences.setBooleanPreferences(app, "p", "b", false);
		assertEquals("текст", Preferences.getStringPreferences(app, "p", "s", ""));
		assertEquals(7, Preferences.getIntPreferences(app, "p", "i", 0));
		assertEquals(1L << 40, Preferences.getLongPreferences(app, "p", "l", 0));
		assertFalse(Preferences.getBooleanPreferences(app, "p", "b", true));
		// Absent keys return the given default.
		assertEquals(-1, Preferences.getIntPreferences(app, "p", "none", -1));
		// getBooleanPref takes no default and returns true for an absent key.
		assertTrue(Preferences.getBooleanPref(app, "p", "none"));
		// A null string removes the key, and the setter returns.
		Thread remove = new Thread(() -> Preferences.setStringPreferences(app, "p", "s", null));
		remove.setDaemon(true);
		remove.start();
		remove.join(10000);
		assertFalse(remove.isAlive());
		// The key is gone, so the default comes back.
		assertEquals("нет", Preferences.getStringPreferences(app, "p", "s", "нет"));
	}

	@Test
	public void networkConnectionFollowsTheNetworks() {
		ShadowConnectivityManager cm = shadowOf(
				(ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Both networks start disconnected, so the first check must report no connection.
		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI");
		NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		assertFalse(Connection.NetworkConnection(app));
		// Connecting only the mobile network is enough to make the check true.
		shadowOf(mobile).setConnectionStatus(true);
		assertTrue(Connection.NetworkConnection(app));
	}

	/** A disconnected network with the type name that a device gives it. */
	private static NetworkInfo network(int type, String name) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, NetworkInfo.State.DISCONNECTED);
		// The shadow factory gives no type name, so the field is set by reflection to "WIFI" or
		// "MOBILE".
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	@Test
	public void notificationIsPostedThenCancelled() {
		NotificationManager manager = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with id 7 must yield number 3, only the auto-cancel flag, and vibration as the
		// sole default, as the asserts below check.
		Notif.mNotification(app, 7, MainActivity.class, true, R.drawable.ic_logo, 3, "тикер",
				"текст", "заголовок", true, false, false, Notification.FLAG_AUTO_CANCEL);
		Notification posted = shadowOf(manager).getNotification(7);
		assertEquals(3, posted.number);
		assertEquals(Notification.FLAG_AUTO_CANCEL, posted.flags);
		assertEquals(Notification.DEFAULT_VIBRATE, posted.defaults);
		// The same id with false in the fourth argument removes the notification, so none is found
		// afterwards.
		Notif.mNotification(app, 7, MainActivity.class, false, R.drawable.ic_logo, 0, null,
				null, null, false, false, false, 0);
		assertNull(shadowOf(manager).getNotification(7));
	}

	@Test
	public void codeTextRoundTripsAndHexes() throws Exception {
		// Encryption is not deterministic: two encryptions of the same text differ, yet each
		// decrypts back with the same key.
		String secret = CodeText.encrypt("ключ", "Привет, мир");
		assertEquals("Привет, мир", CodeText.decrypt("ключ", secret));
		assertNotEquals(secret, CodeText.encrypt("ключ", "Привет, мир"));
		// Each character becomes two hex digits: 'A' is 0x41 and 'B' is 0x42.
		assertEquals("4142", CodeText.toHex("AB"));
		assertEquals("AB", CodeText.fromHex("4142"));
	}

	@Test
	public void colorsByLabel() {
		// Labels match case-sensitively: "MP3" gets its own color, while "mp3" gets #666666.
		assertEquals(Color.parseColor("#607d8b"), ColorGenerator.getColor("MP3"));
		assertEquals(Color.parseColor("#666666"), ColorGenerator.getColor("mp3"));
	}

	@Test
	public void databaseHasItsTableAndUpgradeEmptiesIt() {
		Database helper = new Database(app);
		SQLiteDatabase db = helper.getWritableDatabase();
		// The helper keeps its data in a file named sfnp.db.
		assertEquals("sfnp.db", new java.io.File(db.getPath()).getName());
		ContentValues values = new ContentValues();
		values.put("title", "Рок");
		// The table name is Cyrillic, and title is one of its columns.
		db.insert("Группы", null, values);
		// Upgrading from 1 to 2 leaves the table present but empty; the count query would fail if
		// the table were gone.
		helper.onUpgrade(db, 1, 2);
		try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM Группы", null)) {
			c.moveToFirst();
			assertEquals(0, c.getInt(0));
		}
		// Closing releases the database handle before the test ends.
		helper.close();
	}
}
