/*
 * Prints the launcher's action bar title, every options-menu item and the local VK server's base
 * address, with that server running only for the length of the run.
 */
package com.norvetro.sfnp;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import vkstub.VkServer;

/**
 * The start: launches MainActivity on the Robolectric host, with the VK settings pointed at the
 * stand-in VK server, and prints what its screen shows.
 * Run with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Started before the activity because start() sets the system properties that name the API
		// and sign-in addresses, so they are in place when the app starts.
		VkServer vk = new VkServer().start();
		try {
			MainActivity activity = Robolectric.setupActivity(MainActivity.class);
			System.out.println("Title: " + activity.getActionBar().getTitle());
			Menu menu = new RoboMenu(activity);
			activity.onCreateOptionsMenu(menu);
			for (int i = 0; i < menu.size(); i++)
				System.out.println("Menu: " + menu.getItem(i).getTitle());
			System.out.println("VK stand-in: " + vk.base());
		} finally {
			// Stopped in finally so a failing step still frees the server's port.
			vk.stop();
		}
	}
}
