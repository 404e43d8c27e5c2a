/*
 * Drives the VK screens end to end under Robolectric against a local VkServer. Each test saves an
 * account and opens VkActivity the way the launcher does. It lets AsyncTask work run and its
 * results land on the main looper, then checks lists, cached data, toasts, started intents and the
 * server's own records. The server is new for each test, but Account.account and
 * VkActivity.isRegister are static and outlive a test, so each test sets the account it needs
 * first. One test queues background work instead of running it at once, to change the screen
 * between a request and its result.
 */
package com.norvetro.sfnp.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.elvaza.kate.api.Audio;
import com.elvaza.kate.api.Video;
import com.norvetro.help.Preferences;

import com.norvetro.sfnp.MainActivity;
import com.norvetro.sfnp.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import vkstub.VkServer;

@RunWith(RobolectricTestRunner.class)
public class VkJobsTest {

	/**
	 * A fresh server for every test, so audios one test adds or deletes never reach another.
	 */
	private VkServer server;

	@Before
	public void startServer() throws Exception {
		server = new VkServer().start();
		// Background work runs at once; its results wait for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Runs every message already posted to the main looper; AsyncTask results only reach the
	 * screen after this.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the activity already signed in as the given user, so it loads lists instead of
	 * starting LoginActivity.
	 */
	private VkActivity openAs(String token, long userId) {
		saveAccount(token, userId);
		return open();
	}

	/**
	 * Writes the shared static account and also saves it, so an in-memory read and a later
	 * restore() give the same token.
	 */
	private static void saveAccount(String token, long userId) {
		Account.account.access_token = token;
		Account.account.user_id = userId;
		Account.account.save(RuntimeEnvironment.getApplication());
	}

	/** As a user goes: the launcher's menu item vk opens VkActivity. */
	private static VkActivity open() {
		VkActivity activity = launch().get();
		idle();
		return activity;
	}

	/**
	 * Returns the controller rather than the activity so a test can still pause, recreate or
	 * destroy it; VkActivity is built from the very intent the launcher started, extras included.
	 */
	private static ActivityController<VkActivity> launch() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.vk);
		return Robolectric.buildActivity(VkActivity.class, shadowOf(main).getNextStartedActivity())
				.setup();
	}

	/**
	 * Idles first so that a pending load has filled the adapter; the lists live in the fragment
	 * held by R.id.news_content.
	 */
	private ListView list(VkActivity activity) {
		idle();
		return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.news_content)
				.getView().findViewById(R.id.listAllSongs);
	}

	/** Opens the sign-in page that LoginActivity loads and follows its redirect. */
	private static LoginActivity signIn(Intent login, String form) throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.vkontakteview);
		// The WebView loads nothing here, so the sign-in page is fetched by hand from the URL
		// LoginActivity gave it, with form appended as more query parameters, as in &login=nobody.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + form)
				.openConnection();
		// Redirects are not followed, so the Location header still holds redirect_uri#fragment
		// with the token or the error; following it would end on the empty blank.html.
		page.setInstanceFollowRedirects(false);
		// Handing that address to the WebViewClient acts as if the WebView had started loading it;
		// afterwards the activity must be finishing whether sign-in was accepted or refused.
		shadowOf(web).getWebViewClient().onPageStarted(web, page.getHeaderField("Location"), null);
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void signInReturnsTokenAndVkActivityStoresIt() throws Exception {
		// With no saved token, VkActivity starts LoginActivity instead of loading lists.
		Account.account.access_token = null;
		Account.account.save(org.robolectric.RuntimeEnvironment.getApplication());
		VkActivity vk = open();
		Intent login = shadowOf(vk).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		// A refused sign-in (an unknown login) comes back cancelled and stores nothing.
		LoginActivity refused = signIn(login, "&login=nobody");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
		// A cancelled result leaves VkActivity open, so the same login intent serves the next try.
		shadowOf(vk).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertFalse(vk.isFinishing());

		// An empty form lets the server pick its default login, which belongs to user 1001.
		LoginActivity activity = signIn(login, "");
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		shadowOf(vk).receiveResult(login, Activity.RESULT_OK, result);
		// The token is checked through restore(), so it must have been saved, not only kept in
		// memory.
		assertTrue(vk.isFinishing());
		Account.account.restore(vk);
		assertEquals(result.getStringExtra("token"), Account.account.access_token);
		assertEquals(1001, Account.account.user_id);
		// Opened again, it lists that user's audios with the issued token.
		assertEquals(2, list(open()).getAdapter().getCount());
	}

	@Test
	public void audiosListCacheRefreshAndDelete() throws Exception {
		VkActivity vk = openAs("token-ivan", 1001);
		ListView list = list(vk);
		assertEquals(2, list.getAdapter().getCount());
		// getCurentData gives the cached copy of the list, which must match the two rows shown.
		assertEquals(2, AudioFragment.getCurentData(vk).size());

		// audiosOf returns the server's stored objects, not copies, so renaming the first one
		// changes what the next audio.get returns.
		server.audiosOf(1001).get(0).put("title", "Новое");
		((AudioFragment) vk.getSupportFragmentManager().findFragmentById(R.id.news_content))
				.onRefresh();
		// After the refresh the cache holds the new title, so the refresh fetched again instead of
		// serving the cache.
		idle();
		assertEquals("Новое", AudioFragment.getCurentData(vk).get(0).title);

		View row = list.getAdapter().getView(0, null, list);
		// Tapping a row opens its control bar; the row is built again below because the adapter's
		// state changed, not the old view.
		list.performItemClick(row, 0, 0);
		row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_songLinearLayoutControll).getVisibility());
		row.findViewById(R.id.item_songTextViewDownload).performClick();
		// The download goes to a started service whose extras give the title plus .mp3 and the URL
		// that the server listed under /audio/.
		Intent download = shadowOf(vk).getNextStartedService();
		assertEquals("Новое.mp3", download.getStringExtra("_file_name"));
		assertTrue(download.getStringExtra("_file_url").startsWith(server.base() + "audio/"));

		// The row leaves the adapter, the cache and the server only once the request's result
		// lands, hence the idle.
		row.findViewById(R.id.item_songTextViewAddDelete).performClick();
		idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, AudioFragment.getCurentData(vk).size());
		assertEquals(1, server.audiosOf(1001).size());
		assertEquals("Композиция удалена", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void videosAreChosenInTheActionBarRememberedAndShared() {
		VkActivity vk = openAs("token-ivan", 1001);
		// Item 1 of the list navigation is videos; choosing it swaps the fragment and stores the
		// choice under Vk_spiner.
		vk.getActionBar().setSelectedNavigationItem(1);
		ListView list = list(vk);
		assertTrue(vk.getSupportFragmentManager().findFragmentById(R.id.news_content)
				instanceof VideoFragment);
		assertEquals(1, Preferences.getIntPreferences(vk, "settings", "Vk_spiner", 0));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, VideoFragment.getCurentData(vk).size());
		// A pull reloads the list and stops the spinner, so the next pull is taken too.
		VideoFragment videos = (VideoFragment) vk.getSupportFragmentManager()
				.findFragmentById(R.id.news_content);
		videos.swipeRefreshLauout.setRefreshing(true);
		videos.onRefresh();
		idle();
		assertFalse(videos.swipeRefreshLauout.isRefreshing());
		View row = list.getAdapter().getView(0, null, list);
		// The length column shows the duration as two-digit hours, minutes and seconds.
		assertEquals("01:02:05", ((TextView) row.findViewById(R.id.lenghtText)).getText());
		// Tapping a video shares its player address through ACTION_SEND rather than playing it.
		list.performItemClick(row, 0, 0);
		Intent share = shadowOf(vk).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(VideoFragment.getCurentData(vk).get(0).player,
				share.getStringExtra(Intent.EXTRA_TEXT));

		// A second launch must come back on videos from the stored choice alone, and choosing item
		// 0 must bring the audio list back.
		VkActivity again = openAs("token-ivan", 1001);
		assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.news_content)
				instanceof VideoFragment);
		again.getActionBar().setSelectedNavigationItem(0);
		idle();
		assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.news_content)
				instanceof AudioFragment);
	}

	/** Requests held back until the test runs them, so the screen can change meanwhile. */
	private final List<Runnable> requests = new ArrayList<>();

	/**
	 * Runs a snapshot and empties the queue first, so a request queued by one that is running
	 * waits for the next call and the list is never changed while it is iterated.
	 */
	private void runRequests() {
		List<Runnable> now = new ArrayList<>(requests);
		requests.clear();
		now.forEach(Runnable::run);
	}

	@Test
	public void screenChangesWhileRequestsRunDoNoHarm() {
		// Background work is queued instead of run, so the test decides when each request happens.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		// A cached video with a known player address tells the row already on screen apart from
		// the rows a request brings.
		Video cached = new Video();
		cached.player = "cached-address";
		VideoFragment.setCurentData(RuntimeEnvironment.getApplication(),
				new ArrayList<>(Collections.singletonList(cached)));
		// Vk_spiner at 1 makes the activity open on videos.
		Preferences.setIntPreferences(RuntimeEnvironment.getApplication(), "settings", "Vk_spiner", 1);
		saveAccount("token-ivan", 1001);
		ActivityController<VkActivity> vk = launch();
		// The list navigation replaces a first video list before its request ends; then a tap
		// during the request shares the row on screen.
		ListView list = list(vk.get());
		// The requests run, but their results are only posted; until the next idle the list still
		// shows the cached row, which the tap must share.
		runRequests();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("cached-address",
				shadowOf(vk.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// After idling, the request's two videos replace the cached one.
		assertEquals(2, list(vk.get()).getAdapter().getCount());

		// After a recreate there must be exactly one VkSpinnerFragment, not a restored one plus a
		// new one.
		vk.recreate();
		idle();
		assertEquals(1, vk.get().getSupportFragmentManager().getFragments().stream()
				.filter(fragment -> fragment instanceof VkSpinnerFragment).count());

		// The audio list's first request and a search whose token is refused end after the user
		// has left.
		vk.get().getActionBar().setSelectedNavigationItem(0);
		idle();
		search(vk.get(), "кино");
		// Only the in-memory token becomes one the server refuses; the saved account still holds
		// the valid one.
		Account.account.access_token = "stale-token";
		// The activity is destroyed before any queued request runs, so every result arrives with
		// no screen to show it on.
		vk.pause().stop().destroy();
		runRequests();
		idle();
		// A null token after restoring shows that the refusal still cleared the saved account
		// although the activity was gone.
		Account.account.restore(RuntimeEnvironment.getApplication());
		assertNull(Account.account.access_token);
	}

	/**
	 * Submits the query through the action bar's SearchView; the results fragment goes into
	 * R.id.content_frame, not the news_content container that holds the lists.
	 */
	private ListView search(VkActivity vk, String query) {
		Menu menu = new RoboMenu(vk);
		vk.onCreateOptionsMenu(menu);
		((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(query, true);
		idle();
		Fragment fragment = vk.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(fragment instanceof SearchVkFragment);
		return (ListView) fragment.getView().findViewById(R.id.listAllSongs);
	}

	@Test
	public void searchListsMatchesAddsAndDownloads() {
		VkActivity vk = openAs("token-ivan", 1001);
		ListView list = search(vk, "кино");
		// The server matches the query against artist or title, ignoring case, and searches every
		// user's audios.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Кино", ((Audio) list.getAdapter().getItem(1)).artist);

		View row = list.getAdapter().getView(1, null, list);
		list.performItemClick(row, 1, 1);
		row = list.getAdapter().getView(1, null, list);
		// For an audio the user does not own, the second control offers adding instead of
		// deleting.
		TextView add = (TextView) row.findViewById(R.id.item_songTextViewAddDelete);
		assertEquals("Добавить", add.getText());
		add.performClick();
		idle();
		assertEquals("Композиция добавлена", ShadowToast.getTextOfLatestToast());
		// audio.add appends a copy owned by the caller with a new id, so it becomes the user's
		// third audio.
		assertEquals(3, server.audiosOf(1001).size());
		assertEquals("Звезда по имени Солнце", server.audiosOf(1001).get(2).optString("title"));

		row.findViewById(R.id.item_songTextViewDownload).performClick();
		assertEquals("Звезда по имени Солнце.mp3",
				shadowOf(vk).getNextStartedService().getStringExtra("_file_name"));

		// A query that matches nothing must give an empty list, not keep the previous results.
		assertEquals(0, search(vk, "нет такой песни").getAdapter().getCount());
	}

	@Test
	public void logoutClearsTokenAndDownloadsOpens() {
		VkActivity vk = openAs("token-ivan", 1001);
		shadowOf(vk).clickMenuItem(R.id.downloads);
		assertEquals("com.norvetro.sfnp.DownloadActivity",
				shadowOf(vk).getNextStartedActivity().getComponent().getClassName());
		// Inside VkActivity the vk item signs out: the activity finishes and the saved token is
		// cleared.
		shadowOf(vk).clickMenuItem(R.id.vk);
		assertTrue(vk.isFinishing());
		Account.account.restore(vk);
		assertNull(Account.account.access_token);
	}

	@Test
	public void rejectedTokenClearsAccountAndShowsError() {
		// The server does not know this token and answers with error 5. Its message must appear as
		// a toast word for word, nothing must be listed, the saved token must be cleared and the
		// static isRegister must drop to false.
		VkActivity vk = openAs("stale-token", 1001);
		assertEquals(0, list(vk).getAdapter().getCount());
		assertEquals("User authorization failed: invalid access_token.",
				ShadowToast.getTextOfLatestToast());
		Account.account.restore(vk);
		assertNull(Account.account.access_token);
		assertEquals(false, VkActivity.isRegister);
	}

	@Test
	public void failedDeleteKeepsRowAndShowsError() throws Exception {
		VkActivity vk = openAs("token-ivan", 1001);
		ListView list = list(vk);
		// After the list has loaded, the first audio moves to user 1002 on the server.
		// audio.delete then fails with error 100 whichever owner it names: with 1001 the audio is
		// not found, and 1002 is not the caller.
		server.audiosOf(1001).get(0).put("owner_id", 1002);
		View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, 0);
		list.getAdapter().getView(0, row, list).findViewById(R.id.item_songTextViewAddDelete)
				.performClick();
		idle();
		// On failure both rows stay and the toast is the app's general error message, not the
		// server's text.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Произошла ошибка", ShadowToast.getTextOfLatestToast());
	}
}
