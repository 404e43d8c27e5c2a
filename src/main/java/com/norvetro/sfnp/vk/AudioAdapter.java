/*
 * List adapter over Audio items that shows artist and title on each row and opens a control panel
 * on at most one selected row. The selected index, controllPosition, starts from the stored
 * settings value controll_position, where the default -1 selects no row, and changes through
 * updateData. The panel's delete button runs DeleteTask, which calls the API in the background
 * and, on success, removes the row, clears the selection and saves the shorter list through
 * AudioFragment.setCurentData. The download button starts DownloadService with the track's url and
 * a file name.
 */
package com.norvetro.sfnp.vk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaza.kate.api.Audio;
import com.elvaza.kate.api.KException;
import com.norvetro.help.Preferences;
import com.norvetro.sfnp.DownloadService;
import com.norvetro.sfnp.R;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class AudioAdapter extends BaseAdapter {

	private ArrayList<Audio> audios;
	private final Context context;
	private final LayoutInflater inflater;
	
	private int controllPosition;

	/**
	 * Constructor
	 * 
	 * @param audios
	 * @param context
	 */
	public AudioAdapter(ArrayList<Audio> audios, Context context) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.audios = audios;
		this.context = context;
		
		controllPosition = Preferences.getIntPreferences(context,
				"settings", "controll_position", -1);
	}

	/**
	 * Resets the selection to -1, so no panel stays open on the new list.
	 */
	public void changeData(ArrayList<Audio> audios) {
		this.audios = audios;
		updateData(-1);
	}

	public void updateData(int position) {
		controllPosition = position;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return audios.size();
	}

	@Override
	public Object getItem(int i) {
		return audios.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Ids are positions, so they shift when a row is removed.
		return i;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		final ViewHolder holder;

		// A view is inflated and its children cached in a ViewHolder only when no recycled view is
		// passed in; otherwise the holder stored in the view's tag is reused.
		if (view == null) {
			view = inflater.inflate(R.layout.item_song, viewGroup, false);
			holder = new ViewHolder();
			holder.textArtist = (TextView) view
					.findViewById(R.id.textSongArtist);
			holder.textTitle = (TextView) view.findViewById(R.id.textSongName);
			holder.linearControll = (LinearLayout) view
					.findViewById(R.id.item_songLinearLayoutControll);
			holder.textDownload = (TextView) view
					.findViewById(R.id.item_songTextViewDownload);
			holder.textDelete = (TextView) view
					.findViewById(R.id.item_songTextViewAddDelete);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final Audio audio = audios.get(position);

		// Панель управления показывается только у выбранного элемента
		if (controllPosition == position) {
			holder.linearControll.setVisibility(LinearLayout.VISIBLE);
			// Listeners are set only on the selected row; a recycled row that keeps older
			// listeners has its panel hidden.
			holder.textDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The selected index is captured now and later tells onPostExecute which list
					// element to remove.
					DeleteTask deleteTask = new DeleteTask(controllPosition);
					deleteTask.execute(new Audio[] { audio });
				}
			});
			holder.textDownload.setOnClickListener(new DownloadClickListener(audio));

		} else {
			holder.linearControll.setVisibility(LinearLayout.GONE);
		}

		holder.textArtist.setText(audio.artist);
		holder.textTitle.setText(audio.title);
		return view;
	}

	static class ViewHolder {
		TextView textArtist;
		TextView textTitle;

		LinearLayout linearControll;
		TextView textDownload;
		TextView textDelete;
	}

	/**
	 * Click OnClickListener to download songs
	 * */
	class DownloadClickListener implements View.OnClickListener {
		private final Audio data;

		DownloadClickListener(Audio data) {
			this.data = data;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, DownloadService.class);
			intent.putExtra("_file_url", data.url);
			// The title gets .mp3 appended, so a title Intro is saved as Intro.mp3.
			intent.putExtra("_file_name", data.title + ".mp3");
			intent.putExtra("_file_type", "mp3");
			intent.putExtra("_file_image", "drawable://" + R.drawable.ic_audio);
			context.startService(intent);
		}
	}

	/**
	 * Класс событий на удаление аудиозаписей
	 */
	public class DeleteTask extends AsyncTask<Audio[], Void, Boolean> {

		private String response;
		private ProgressDialog progress;
		private int position;

		public DeleteTask(int position) {
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = new ProgressDialog(context);
			progress.setCancelable(false);
			progress.setMessage("удаление...");
			progress.show();
		}

		@Override
		protected Boolean doInBackground(Audio[]... data) {
			try {
				// Only the first Audio of the first array is deleted; true is returned once the
				// call returns, whatever the response text.
				response = VkActivity.api.deleteAudio(data[0][0].aid,
						data[0][0].owner_id);
				return true;
			}
			// обрабатываем исключения
			catch (JSONException e) {
			} catch (IOException e) {
			} catch (KException e) {
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progress.dismiss();
			// The row is removed only when the response text is 1; a false result, meaning an
			// exception was thrown, shows an error toast, and any other response shows nothing.
			if (response != null && response.equals("1")) {
				audios.remove(position);
				// Redraws the list with the panel closed before the shortened list is saved.
				changeData(audios);
				AudioFragment.setCurentData(context, audios);
				Toast.makeText(context, "Композиция удалена", Toast.LENGTH_SHORT).show();
			} else if (!result) {
				Toast.makeText(context, "Произошла ошибка", Toast.LENGTH_SHORT).show();
			}
		}

	}
}
