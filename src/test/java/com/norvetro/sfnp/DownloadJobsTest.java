/*
 * Runs Robolectric tests of the download path end to end. DownloadService fetches from a local VK
 * stub or a slow HTTP server and writes into SaveFrom on external storage. It posts notification 1
 * and records the finished file. DownloadActivity then lists, opens and prunes those records.
 * setUp runs AsyncTasks inline so each run() completes before returning, while the cancel test
 * switches to a background thread and polls.
 */
package com.norvetro.sfnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvetro.sfnp.data.BaseContentData;
import com.norvetro.sfnp.data.UrlList;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import vkstub.VkServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Tells the shadow application how a bind to DownloadService should behave.
	 */
	private final ComponentName serviceName = new ComponentName(app, DownloadService.class);
	/**
	 * A fresh stub for each test, stopped in tearDown; base() gives its address.
	 */
	private VkServer vk;

	@Before
	public void setUp() throws Exception {
		vk = new VkServer().start();
		// AsyncTask bodies run on the calling thread, so a download is finished once startCommand
		// returns, and only main-looper posts remain for idle() to drain.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		vk.stop();
	}

	private static void idle() {
		// Runs everything queued on the paused main looper, such as AsyncTask completions and
		// broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent that an audio row's download starts. */
	private static Intent download(String url, String title) {
		// The saved name comes from the name extra plus the type: "Группа крови.mp3" with type mp3
		// is saved as "Группа крови mp3.mp3".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class);
		intent.putExtra("_file_url", url);
		intent.putExtra("_file_name", title + ".mp3");
		intent.putExtra("_file_type", "mp3");
		intent.putExtra("_file_image", "drawable://" + R.drawable.ic_audio);
		return intent;
	}

	private static ServiceController<DownloadService> run(Intent intent) {
		// startCommand passes flags 0 and start id 1.
		ServiceController<DownloadService> service = Robolectric
				.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		idle();
		return service;
	}

	private DownloadActivity openDownloads() {
		return openDownloads(null);
	}

	/** As on a device, the activity's bind with flag 0 connects only to a running service. */
	private DownloadActivity openDownloads(DownloadService running) {
		// With no running service the bind must fail; otherwise the activity receives the binder
		// from that service's onBind.
		if (running == null)
			shadowOf(app).declareComponentUnbindable(serviceName);
		else
			shadowOf(app).setComponentNameAndServiceForBindService(serviceName, running.onBind(null));
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Opening through the menu checks that the item really targets DownloadActivity, whose
		// intent then starts it.
		shadowOf(main).clickMenuItem(R.id.downloads);
		DownloadActivity activity = Robolectric
				.buildActivity(DownloadActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		idle();
		return activity;
	}

	private String notificationText(int id) {
		Notification n = shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		// null when no notification with that id is posted, e.g. after a cancel.
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static LinearLayout list(DownloadActivity activity) {
		return (LinearLayout) activity.findViewById(R.id.downloadListView);
	}

	@Test
	public void downloadSavesFileRecordsItAndRefreshesTheOpenList() {
		DownloadActivity activity = openDownloads();
		// With no records, the empty view shows.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());

		ServiceController<DownloadService> service =
				run(download(vk.base() + "audio/1001_1.mp3", "Группа крови"));
		// The stub serves 40960 bytes for this path, recorded as "40 KB" since 40960 / 1024 is 40.
		File file = new File(Environment.getExternalStorageDirectory(), "SaveFrom/Группа крови mp3.mp3");
		assertEquals(40960, file.length());
		assertEquals("Загрузка завершена", notificationText(1));
		ArrayList<Data> recorded = DownloadActivity.getCurentData(app);
		assertEquals(1, recorded.size());
		// Both sides pass through File so that the two path forms are compared after
		// normalization.
		assertEquals(file.getPath(), new File(recorded.get(0).patch).getPath());
		assertEquals("40 KB", recorded.get(0).lenghtOfFile);

		// The service's end sends the end broadcast once more; the list is rebuilt, not doubled.
		service.destroy();
		idle();
		// Exactly one row after the repeated broadcast shows the list was rebuilt, not appended
		// to.
		assertEquals(1, list(activity).getChildCount());
		assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
		TextView name = (TextView) list(activity).getChildAt(0).findViewById(R.id.listitemTextViewTitle);
		assertEquals("Группа крови mp3.mp3", name.getText().toString());
	}

	@Test
	public void refusedNameAndFailedConnectionAreReportedAndNotRecorded() {
		// A name containing "../" is refused: failure is reported, and nothing is written outside
		// the storage root.
		run(download(vk.base() + "audio/1001_1.mp3", "../../escape"));
		assertEquals("Ошибка загрузки", notificationText(1));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "../escape mp3.mp3").exists());

		// With the stub stopped the connection fails; neither failure leaves a record.
		vk.stop();
		run(download(vk.base() + "audio/1001_2.mp3", "Осень"));
		assertEquals("Ошибка загрузки", notificationText(1));
		assertEquals(0, DownloadActivity.getCurentData(app).size());
	}

	@Test
	public void listShowsNewestFirstOpensFilesAndDropsDeletedOnes() {
		run(download(vk.base() + "audio/1001_1.mp3", "Первая"));
		run(download(vk.base() + "audio/1001_2.mp3", "Вторая"));
		// Opened after both downloads, so the list is built from the two stored records.
		DownloadActivity activity = openDownloads();
		assertEquals(2, list(activity).getChildCount());
		// The latest download is the first row but index 1 in getCurentData, so rows run in
		// reverse of stored order.
		View newest = list(activity).getChildAt(0);
		assertEquals("Вторая mp3.mp3", ((TextView) newest
				.findViewById(R.id.listitemTextViewTitle)).getText().toString());

		newest.findViewById(R.id.listitemButton).performClick();
		// The row's button opens the file with ACTION_VIEW and a type of "audio/" plus the file
		// type.
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("audio/mp3", open.getType());

		// Deleting the newest file outside the activity makes its button start nothing, and
		// reopening the list drops the stale record.
		new File(DownloadActivity.getCurentData(app).get(1).patch).delete();
		newest.findViewById(R.id.listitemButton).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(1, list(openDownloads()).getChildCount());
	}

	@Test
	public void menuOpensTheFolderTheFilesAreIn() {
		DownloadActivity activity = openDownloads();
		// RoboMenu inflates the activity's menu without showing it, so the item title can be
		// checked.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Открыть папку", menu.findItem(R.id.downloads).getTitle());
		shadowOf(activity).clickMenuItem(R.id.downloads);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent folder = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps an intent whose data is the SaveFrom folder path with a trailing
		// slash.
		assertEquals(Environment.getExternalStorageDirectory().getPath() + "/SaveFrom/",
				folder.getData().toString());
	}

	/** Whether this process still holds the file open (Linux lists its descriptors in /proc). */
	private static boolean isOpen(File file) throws IOException {
		// Each entry is a link to an opened file; a match on the canonical path means some
		// descriptor still points at it.
		try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path descriptor : descriptors)
				if (file.getCanonicalPath().equals(String.valueOf(readLink(descriptor))))
					return true;
		}
		return false;
	}

	private static Path readLink(Path descriptor) {
		try {
			return Files.readSymbolicLink(descriptor);
		} catch (IOException closedMeanwhile) {
			// A descriptor closed between listing and reading gives null, and String.valueOf makes
			// it "null", which never matches a path.
			return null;
		}
	}

	@Test
	public void runningDownloadShowsTheCardAndCancelStopsIt() throws Exception {
		// Holds the reply after its first 2048 bytes until the test cancels, so the download is
		// still running when inspected.
		CountDownLatch release = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slow.createContext("/", exchange -> {
			// Announces 100000 bytes but sends at most 6144 (2048 plus 4096), so the transfer
			// cannot complete in full.
			exchange.sendResponseHeaders(200, 100000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[2048]);
				out.flush();
				release.await(10, TimeUnit.SECONDS);
				out.write(new byte[4096]);
			} catch (Exception ignored) {
			}
		});
		// DownloadService opens the address twice: once for its length, once for its bytes.
		slow.setExecutor(Executors.newCachedThreadPool());
		slow.start();
		// Replaces setUp's inline executor with one background thread, so the service keeps
		// downloading while the test polls.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
		try {
			DownloadService service = Robolectric.buildService(DownloadService.class,
					download("http://127.0.0.1:" + slow.getAddress().getPort() + "/a.mp3", "Долгая"))
					.create().startCommand(0, 1).get();
			// Polls at most 500 times at 10 ms, about 5 seconds, draining the main looper each
			// time, until getStatus gives the 1 the assert expects.
			for (int i = 0; i < 500 && service.getStatus() != 1; i++) {
				Thread.sleep(10);
				idle();
			}
			assertEquals(1, service.getStatus());
			// Binding to the running service shows its card with the current file name.
			DownloadActivity activity = openDownloads(service);
			assertTrue(activity.bound);
			assertEquals("Долгая mp3.mp3",
					((TextView) activity.findViewById(R.id.textViewTitle)).getText().toString());

			// Cancel is clicked before the server is released, so it lands mid-transfer. The
			// notification must then disappear and nothing may be recorded. The cancel button must
			// hide, and the partial file must no longer be held open.
			activity.findViewById(R.id.downloadImageCancel).performClick();
			release.countDown();
			for (int i = 0; i < 500 && notificationText(1) != null; i++) {
				Thread.sleep(10);
				idle();
			}
			assertNull(notificationText(1));
			assertEquals(0, DownloadActivity.getCurentData(app).size());
			assertEquals(View.GONE, activity.findViewById(R.id.downloadImageCancel).getVisibility());
			assertFalse(isOpen(new File(Environment.getExternalStorageDirectory(), "SaveFrom/Долгая mp3.mp3")));
		} finally {
			// stop(0) closes the server without waiting for open exchanges.
			slow.stop(0);
		}
	}

	@Test
	public void contentDataIsStoredAndReadBack() {
		BaseContentData data = new BaseContentData();
		data.title = "Лекция";
		data.urls = new ArrayList<UrlList>();
		UrlList url = new UrlList();
		url.url = "http://127.0.0.1/a.mp3";
		data.urls.add(url);
		// A BaseContentData holding one UrlList must round-trip through storage with its title and
		// nested url intact.
		DownloadActivity.setCurentContentData(app, data);
		BaseContentData read = DownloadActivity.getCurentContentData(app);
		assertEquals("Лекция", read.title);
		assertEquals("http://127.0.0.1/a.mp3", read.urls.get(0).url);
	}
}
