/*
 * Shows the list of saved downloads and a live card for the download running in DownloadService.
 * onCreate builds the list from persisted Data, skipping files that are no longer on disk, and
 * registers a receiver for the broadcast that sendData emits. onStart then binds to the service
 * without creating it. Each broadcast carries a _status code: 1 refreshes the card, and 2 rebuilds
 * the list and fades the card out. Static helpers wrap Serializator to read and write the
 * persisted data and pick a MIME type for opening a file.
 */
package com.norvetro.sfnp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvetro.sfnp.data.BaseContentData;

import java.io.File;
import java.util.ArrayList;

import unnamed.LogCatBroadcaster;

public class DownloadActivity extends Activity {

	/**
	 * sendData and the receiver's IntentFilter share this action, and updates arrive only while
	 * both use the same string.
	 */
	private static final String DOWNLOAD_BRODCAST = "com.norvetro.sfnp.DownloadActivity.DOWNLOAD_BRODCAST";
	ImageView cancel;
	LinearLayout downloadLayout;
	TextView textSize, textName, textProgress, textDate;
	ProgressBar progress;
	String url;

	/**
	 * The activity is created on the main thread, so this handler posts the show and hide
	 * animations there.
	 */
	Handler handler = new Handler();
	public ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.ic_logo);
		MainActivity.showTitle(this,
				getResources().getString(R.string.download));
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		textName = (TextView) findViewById(R.id.textViewTitle);
		textDate = (TextView) findViewById(R.id.textViewDate);
		textProgress = (TextView) findViewById(R.id.textViewProgress);
		textSize = (TextView) findViewById(R.id.textViewSize);
		progress = (ProgressBar) findViewById(R.id.progressBar);
		downloadLayout = (LinearLayout) findViewById(R.id.downloadLayout);
		cancel = (ImageView) findViewById(R.id.downloadImageCancel);
		cancel.setOnClickListener(new CancelClickListener());
		// Fills the list once at creation. Later rebuilds happen only when a status 2 broadcast
		// arrives.
		createList(getList());
		// The intent and connection are prepared here, but the bind itself happens in onStart.
		intent = new Intent(this, DownloadService.class);
		sConn = new DownloadServiceConnection();
		br = new DownloadReceiver();
		IntentFilter intFilt = new IntentFilter(DOWNLOAD_BRODCAST);
		// The receiver stays registered until onDestroy, so updates keep arriving while the
		// activity is stopped.
		registerReceiver(br, intFilt);
	}

	NotificationManager mNotifyManager;
	BroadcastReceiver br;
	private ServiceConnection sConn;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onDestroy.
	 */
	boolean bound;
	// bindService registers the connection even while no service runs, so onDestroy releases it.
	private boolean registered;

	/**
	 * Applies one broadcast to the UI. Status 1 updates the card, and status 2 rebuilds the list
	 * and fades the card out. Any other code, including the -1 default for a missing extra, does
	 * nothing.
	 */
	class UpdateRunnable implements Runnable {
		Handler handler;
		Intent intent;

		UpdateRunnable(Intent intent, Handler handler) {
			this.intent = intent;
			this.handler = handler;
		}

		public void run() {
			switch (intent.getIntExtra("_status", -1)) {
			case 1:
				updateDownlosdCard(intent);
				break;
			case 2:
				createList(getList());
				handler.post(animHide);
				break;
			}
		}
	};

	/**
	 * Copies the name, size text and progress text from the extras and sets the bar. A missing
	 * _progress extra resets the bar to 0.
	 */
	private void updateDownlosdCard(Intent intent) {
		MainActivity.showText(this, textName, intent.getStringExtra("_name"));
		MainActivity.showText(this, textSize, intent.getStringExtra("_sice"));
		MainActivity.showText(this, textProgress,
				intent.getStringExtra("_text_progress"));
		progress.setProgress(intent.getIntExtra("_progress", 0));
	}

	/**
	 * Posts the update to a handler instead of applying it inside onReceive.
	 */
	class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context contex, Intent inent) {
			Handler handler = new Handler();
			handler.post(new UpdateRunnable(inent, handler));
		}
	};

	/**
	 * Packs the card fields and a status code into the broadcast that DownloadReceiver turns into
	 * a UI update.
	 */
	public static void sendData(Context context, String name, String patch,
			String sice, String textProgress, int progress, int status) {
		Intent intent = new Intent(DOWNLOAD_BRODCAST);
		intent.putExtra("_name", name);
		intent.putExtra("_patch", patch);
		intent.putExtra("_sice", sice);
		intent.putExtra("_text_progress", textProgress);
		intent.putExtra("_progress", progress);
		intent.putExtra("_status", status);
		context.sendBroadcast(intent);
	}

	/**
	 * Fades the card from opaque to transparent over 500 ms. When the fade ends, the card is set
	 * to GONE so it no longer takes space in the layout.
	 */
	class HideRunnable implements Runnable {
		public void run() {
			AlphaAnimation animation = new AlphaAnimation(1, 0);
			animation.setDuration(500);
			animation.setAnimationListener(new HideAnimationListener());
			downloadLayout.startAnimation(animation);
		}

		class HideAnimationListener implements Animation.AnimationListener {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				downloadLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fades the card in over 2 seconds. The listener makes the card visible at the start, because
	 * a GONE view would not show the animation.
	 */
	class ShowRunnable implements Runnable {
		public void run() {
			AlphaAnimation animation = new AlphaAnimation(0, 1);
			animation.setDuration(2000);
			animation.setAnimationListener(new ShowAnimationListener());
			downloadLayout.startAnimation(animation);

		}

		class ShowAnimationListener implements Animation.AnimationListener {
			public void onAnimationStart(Animation animation) {
				downloadLayout.setAlpha(1);
				downloadLayout.setVisibility(View.VISIBLE);

			}

			public void onAnimationRepeat(Animation animation) {

			}

			@SuppressWarnings("deprecation")
			public void onAnimationEnd(Animation animation) {
				downloadLayout.setAlpha(256);
			}
		}
	}

	ShowRunnable animShow = new ShowRunnable();
	HideRunnable animHide = new HideRunnable();
	Intent intent;
	public DownloadService service;
	/**
	 * The notification id read from the service. It stays -1 until a connection is made, and
	 * onServiceDisconnected cancels whatever value it holds.
	 */
	private int id = -1;

	class DownloadServiceConnection implements ServiceConnection {

		/**
		 * Status 0 shows the card at once with a connecting label. Status 1 fades the card in with
		 * the service's current title and progress. Any other status leaves the card unchanged.
		 */
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((DownloadService.MyBinder) binder).getService();
			bound = true; // связались
			id = service.getNotifId();
			if (service.getStatus() == 0) {
				downloadLayout.setVisibility(View.VISIBLE);
				MainActivity.showText(DownloadActivity.this, textName,
						"Подключение...");
			} else if (service.getStatus() == 1) {
				handler.post(animShow);
				MainActivity.showText(DownloadActivity.this, textName,
						service.getTitle());
				progress.setProgress(service.getProgress());
			}

		}

		/**
		 * Android calls this only when the service's process is lost, not on unbind. It clears the
		 * download notification and hides the card.
		 */
		public void onServiceDisconnected(ComponentName name) {
			bound = false;
			mNotifyManager.cancel(id);
			handler.post(animHide);
		}
	}

	class CancelClickListener implements View.OnClickListener {

		/**
		 * Hides the cancel button and asks the service to stop its running task.
		 */
		public void onClick(View view) {
			cancel.setVisibility(View.GONE);
			service.cancelTask();
		}
	}
	
	/**
	 * Walks the stored list backwards and drops entries whose file is missing, so the result is in
	 * reverse stored order. For example, stored [a, b, c] with b deleted gives [c, a].
	 */
	private ArrayList<Data> getList() {
		ArrayList<Data> tmp = getCurentData(this);
		ArrayList<Data> data = new ArrayList<Data>();
		for (int i = tmp.size() - 1; i >= 0; i--) {
			if (new File(tmp.get(i).patch).exists())
				data.add(tmp.get(i));
		}
		return data;
	}
	
	/**
	 * Rebuilds the list from scratch on each call. It removes the old rows, then either shows the
	 * empty placeholder when there is no data or inflates one row per item.
	 */
	private void createList(final ArrayList<Data> data) {
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout list = (LinearLayout) findViewById(R.id.downloadListView);
		LinearLayout empty = (LinearLayout) findViewById(R.id.empty);
		list.removeAllViews();
		if (data.size() == 0) {
			list.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		} else {
			list.setVisibility(View.VISIBLE);
			empty.setVisibility(View.GONE);
			for (final Data item : data) {
				// Inflating against the list with attachToRoot false gives the row correct layout
				// params. addView below attaches it.
				View itemView = inflater.inflate(R.layout.list_item, list, false);
				final Button itemButton = (Button) itemView
						.findViewById(R.id.listitemButton);
				TextView length = (TextView) itemView
						.findViewById(R.id.listitemTextViewSize);
				TextView name = (TextView) itemView
						.findViewById(R.id.listitemTextViewTitle);
				TextView date = (TextView) itemView
						.findViewById(R.id.listitemTextViewDate);
				ImageView icon = (ImageView) itemView
						.findViewById(R.id.listitemImageView);
				MainActivity.showText(this, name, item.fileName);
				MainActivity.showText(this, date, item.date);
				MainActivity.showText(this, length, item.lenghtOfFile);
				imageLoader.displayImage(item.image, icon);
				itemButton.setOnClickListener(new ItemClickListener(item));
				list.addView(itemView);
			}
		}
	}

	/**
	 * Checks the file again on click, because it may have been deleted after the list was built.
	 * If the file is missing, the click does nothing.
	 */
	class ItemClickListener implements View.OnClickListener {
		private final Data item;

		ItemClickListener(Data item) {
			this.item = item;
		}

		public void onClick(View view) {
			if (new File(item.patch).exists())
				startActivity(getDefaultIntent(item.patch));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Flags 0 attach only while the service exists and never start it, so onServiceConnected
		// fires only once something else has started the service.
		registered = bindService(intent, sConn, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(br);
		// unbindService throws for a connection that bindService did not register.
		if (registered) {
			unbindService(sConn);
			registered = false;
			bound = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.download, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.downloads) {
			openFolder();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks any app that handles ACTION_GET_CONTENT to open the download folder under external
	 * storage.
	 */
	public void openFolder() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getPath()
				+ "/SaveFrom/");
		intent.setDataAndType(uri, "text/csv");
		startActivity(Intent.createChooser(intent, "Open folder"));
	}

	/**
	 * Picks the MIME type from the text after the last dot. mp3 gives audio/mp3, mp4 or 3gp give
	 * video/ plus the suffix, zip or rar give application/ plus the suffix, and anything else
	 * gives text/plain. For example, "/a/clip.mp4" yields video/mp4, while "CLIP.MP4" yields
	 * text/plain because the comparison is case-sensitive. A name with no dot uses the whole
	 * string as the suffix, since lastIndexOf returns -1.
	 */
	public static Intent getDefaultIntent(String name) {
		String suffix = name.substring(name.lastIndexOf(".") + 1, name.length());
		String type = "text/plain";
		if (suffix.equals("mp3")) {
			type = "audio/" + suffix;
		} else if (suffix.equals("mp4") | suffix.equals("3gp")) {
			type = "video/" + suffix;
		} else if (suffix.equals("zip") | suffix.equals("rar")) {
			type = "application/" + suffix;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(name)), type);
		return intent;
	}

	/**
	 * Both list helpers pass the name "license" to Serializator, while the content helpers below
	 * pass "key".
	 */
	public static ArrayList<Data> getCurentData(Context context) {
		return new Serializator<Data>(context, "license").getSerialization();
	}

	public static ArrayList<Data> setCurentData(Context context,
			ArrayList<Data> data) {
		// Unlike the getter, the writer hands Serializator the application context.
		return new Serializator<Data>(context.getApplicationContext(),
				"license").inSerialize(data);
	}

	public static BaseContentData getCurentContentData(Context context) {
		// The stored content object is cast to BaseContentData when it is returned.
		return (BaseContentData)new Serializator<Class>(context, "key")
				.getContentSerialization();
	}

	public static BaseContentData setCurentContentData(Context context,
			BaseContentData data) {
		return new Serializator<Class>(context.getApplicationContext(), "key")
				.inContentSerialize(data);
	}
}
