/*
 * Runs a file download in a started service: onStartCommand reads the URL, name, image and type
 * extras and starts an AsyncTask that streams the URL into SaveFrom on external storage. The task
 * drives one shared notification builder, posting under its start id, and reports progress and end
 * states to DownloadActivity through sendData. On success it appends a Data record to
 * DownloadActivity's stored list and points the notification's tap action at the saved file. A
 * bound client reaches the service through MyBinder to read progress and title or to cancel, and
 * onDestroy also cancels.
 */
package com.norvetro.sfnp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateFormat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DownloadService extends Service {

	private DownloadFileAsync task;
	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;

	public static final int NOTIF_DOWNLOAD_PROGRESS = 0;

	/**
	 * Download state read by clients: -1 before any task, 0 once a task starts connecting, 1 after
	 * the first progress update; nothing here sets it back.
	 */
	private int status = -1;

	/**
	 * Overwritten by every start command; startDownload reads url from this field while the other
	 * values are passed into the task.
	 */
	private String url, fileName,image, type;

	private MyBinder binder = new MyBinder();

	
	public void setStatus(int status){
		this.status = status;
	}
	public int getStatus(){
		return status;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		url = intent.getStringExtra("_file_url");
		fileName = intent.getStringExtra("_file_name");
		image = intent.getStringExtra("_file_image");
		type = intent.getStringExtra("_file_type");
		startDownload(fileName,startId,image, type);
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	/**
	 * Each call replaces task, so getProgress, getTitle, getNotifId and cancelTask act on the
	 * newest download only, while an earlier task keeps running.
	 */
	public void startDownload(String fileName,int startId,String image,String type){
		task = new DownloadFileAsync(fileName,startId,image,type);
		task.execute(url);
	}

	public class DownloadFileAsync extends AsyncTask<String, String, String> {

		/**
		 * Start id from onStartCommand, used both as the notification id and for stopSelf(id).
		 */
		int id = 0;
		int progress = 0;

		String fileName;
		String patch = "";
		private String image,type;
		int lenghtOfFile;

		public DownloadFileAsync(String fileName,int id,String image, String type) {
			this.id = id;
			this.fileName = fileName;
			this.image = image;
			this.type = type;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mBuilder.setContentTitle("Подключение...").setContentText("")
			.setSmallIcon(R.drawable.ic_logo)
			.setProgress(0, 0, true);

			notif();
			setStatus(0);
			sendNotif();
		}

		@Override
		protected String doInBackground(String... urls) {
			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL(urls[0]);

				URLConnection conexion = url.openConnection();
				conexion.connect();

				// -1 when the server sends no length; the progress value and readableFileSize both
				// handle that case.
				lenghtOfFile = conexion.getContentLength();


				input = new BufferedInputStream(url.openStream());

				String pathdir = Environment.getExternalStorageDirectory()+"/SaveFrom/";
				File saveFrom = new File(pathdir);

				if (!saveFrom.exists())
					saveFrom.mkdirs();


				// insert the type between the base name and the extension
				int beginIndex = fileName.lastIndexOf(".");
				int endIndex = fileName.length();

				// A name with no dot gives beginIndex -1, so substring throws and the catch turns
				// it into a null result. Example: "clip.mp4" with type "720p" becomes "clip
				// 720p.mp4".
				String newName = fileName.substring(0, beginIndex);
				String extension = fileName.substring(beginIndex,endIndex);

				newName += " ";
				newName += type;

				newName += extension;

				fileName = newName;
				patch = pathdir+fileName;

				// Resolves the target and returns null unless it lies inside SaveFrom, so a name
				// such as "../x.mp4" is turned away before any file is created.
				String baseDir = saveFrom.getCanonicalPath() + File.separator;
				if (!new File(patch).getCanonicalPath().startsWith(baseDir)) {
					input.close();
					return null;
				}

				output = new FileOutputStream(patch);

				byte data[] = new byte[1024];

				long total = 0;
				int count;

				while ((count = input.read(data)) != -1) {
					// Returning here gives a null result; after a cancel AsyncTask calls
					// onCancelled rather than onPostExecute.
					if(isCancelled()){return null;}

					total += count;
					// total is a long so that total*100 does not overflow. For example, 30,000,000
					// bytes * 100 = 3e9, which is above the int maximum.
					// Without a content length (-1) the progress stays at 0.
					publishProgress(""+(lenghtOfFile > 0 ? (int)((total*100)/lenghtOfFile) : 0));
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();

				// Any non-null result counts as success in onPostExecute and becomes the
				// notification text.
				return "Загрузка завершена";
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// A cancel or an error leaves the loop early, so the streams are closed here too.
				if (output != null) try { output.close(); } catch (IOException e) {}
				if (input != null) try { input.close(); } catch (IOException e) {}
			}
			return null;

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancelNotif();
			// The same final state code 2 is also sent after completion and from onDestroy.
			DownloadActivity.sendData(DownloadService.this, null, null, null, null, 0, 2);
		}


		@SuppressWarnings("unused")
		public void deleteFile(){
			File file = new File(patch);
			if(file.exists()) {
				file.delete();
			}
		}

		public int getProgress(){
			return progress;
		}

		public String getTitle(){
			return fileName;
		}

		/**
		 * Runs on the UI thread. The percent arrives as a string and is parsed back, so it must be
		 * a plain integer, such as 50 for 512,000 of 1,024,000 bytes.
		 */
		protected void onProgressUpdate(String... progressText) {
			progress = Integer.parseInt(progressText[0]);
			mBuilder.setContentTitle(fileName)
			.setContentText(progressText[0] + " / 100")
			.setSmallIcon(R.drawable.ic_logo)
			.setProgress(100, progress, false);
			sendNotif();
			setStatus(1);
			DownloadActivity.sendData(DownloadService.this, fileName, patch, readableFileSize(lenghtOfFile), progressText[0]+"/100%", Integer.parseInt(progressText[0]), 1);
		}

		@Override
		protected void onPostExecute(String result) {
			// On success the record is stored and the tap action switches from the status screen
			// to the file; in both cases the progress bar is removed.
			if(result != null){
				addItem(fileName,image,type,patch,date(),readableFileSize(lenghtOfFile));
				notif(patch);
			} else {
				result = "Ошибка загрузки";
			}
			mBuilder.setContentText(result).setProgress(0, 0, false);
			sendNotif();
			DownloadActivity.sendData(DownloadService.this, null, null, null, null, 0, 2);
			// stopSelf(id) stops the service only if no later start command has arrived since this
			// id.
			stopSelf(id);
		}

		public int getNotifId(){
			return id;
		}

		public void sendNotif(){
			mNotifyManager.notify(id, mBuilder.build());
		}

		public void cancelNotif(){
			mNotifyManager.cancel(id);
		}

		/**
		 * Copies the stored list, appends one record and writes the whole list back, so earlier
		 * entries are kept and the new one goes last.
		 */
		private void addItem(String file,String image,String type,String patch,String date,String size){
			ArrayList<Data> a = new ArrayList<>();
			a.addAll(DownloadActivity.getCurentData(DownloadService.this));
			Data d = new Data();
			d.fileName = file;
			d.date = date;
			d.patch = patch;
			d.image = image;
			d.type = type;
			d.lenghtOfFile = size;

			a.add(d);
			DownloadActivity.setCurentData(DownloadService.this, a);
		}
		private String date(){
			Calendar cal = new GregorianCalendar(Locale.getDefault());
	        return (String) DateFormat.format("dd-MM-yyyy kk:mm", cal.getTime());
		}
		/**
		 * Picks the unit from the base-1024 logarithm: 1,572,864 bytes gives about 2.06, so
		 * digitGroups is 2 and the text is "1.5 MB". Zero or -1 gives "0".
		 */
		public String readableFileSize(long size) {
			if (size <= 0) {return "0";}
			final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
			int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
			return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
		}
	}

	class MyBinder extends Binder {
		DownloadService getService() {
			return DownloadService.this;
		}

	}

	/**
	 * Makes a tap open DownloadActivity for the saved path; request code 0 with
	 * FLAG_UPDATE_CURRENT reuses the same PendingIntent and updates its extras.
	 */
	private void notif(String patch){
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(DownloadActivity.class);
		stackBuilder.addNextIntent(DownloadActivity.getDefaultIntent(patch));
		PendingIntent resultPendingIntent =stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
	}
	/**
	 * Tap action while a download is running: DownloadActivity with _status 0.
	 */
	private void notif(){

		Intent dlintent  = new Intent(this,DownloadActivity.class);
		dlintent.putExtra("_status", 0);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(DownloadActivity.class);
		stackBuilder.addNextIntent(dlintent);
		PendingIntent resultPendingIntent =stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
	}
	
	/**
	 * -1 when no task has been started.
	 */
	public int getNotifId(){
		if(task !=null){
			return task.getNotifId();
		}
		return -1;
	}

	public boolean isDownload(){
		return task != null;
	}

	/**
	 * cancel(true) may interrupt the blocking read; stopSelf() stops the service regardless of
	 * pending start ids.
	 */
	public void cancelTask(){
		if(task != null){
			task.cancel(true);
		}
		stopSelf();
	}

	/**
	 * Call only when isDownload() is true; with no task this throws NullPointerException, and the
	 * same holds for getTitle.
	 */
	public int getProgress(){
		return task.getProgress();
	}
	
	public String getTitle(){
		return task.getTitle();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTask();
		DownloadActivity.sendData(this, null, null, null, null, 0, 2);
	}
}
