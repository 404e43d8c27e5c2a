/*
 * Checks the launcher screen under Robolectric. After setupActivity has taken MainActivity through
 * create, start and resume, the test checks the action bar title and the options-menu titles. It
 * then clicks the VK and downloads items through the activity's own menu handling.
 * getNextStartedActivity removes the oldest started intent from the queue, so each check reads the
 * intent of the click just before it.
 */
package com.norvetro.sfnp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import com.norvetro.sfnp.vk.VkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsTitleAndMenuThatOpensVkAndDownloads() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("SFNP", activity.getActionBar().getTitle().toString());
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("ВКонтакте", menu.findItem(R.id.vk).getTitle());
		assertEquals("Загрузки", menu.findItem(R.id.downloads).getTitle());

		shadowOf(activity).clickMenuItem(R.id.vk);
		assertEquals(VkActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.downloads);
		assertEquals(DownloadActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
