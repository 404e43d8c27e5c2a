/*
 * Fragment showing the account user's audio list in a list view through AudioAdapter. The list is
 * kept by Serializator under the name audios: on start the saved list is shown, and the API is
 * queried only when that list is empty or refreshData is called. RefreshAudio loads in the
 * background, saves a non-null result, then hands it to the adapter; on an exception the task is
 * cancelled and the progress bar hidden.
 */
package com.norvetro.sfnp.vk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvaza.kate.api.Audio;
import com.elvaza.kate.api.KException;
import com.norvetro.sfnp.R;
import com.norvetro.sfnp.Serializator;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class AudioFragment extends BaseVkFragment {
	private AudioAdapter adapter;
	private RefreshAudio refreshTask;
	private ArrayList<Audio> audios;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return initialiseUi(inflater.inflate(R.layout.list_vk, container, false));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		audios = AudioFragment.getCurentData(getActivity());
		adapter = new AudioAdapter(audios, getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// An empty saved list triggers a download.
		if (audios.size() == 0)
			getAudio();
	}

	@Override
	public void itemClick(int position) {
		// Opens the control panel on the tapped row and closes any other.
		adapter.updateData(position);
	}

	/**
	 * Reads through the given context, while setCurentData writes through the application context;
	 * both use the name audios, so they share one stored list.
	 */
	public static ArrayList<Audio> getCurentData(Context context) {
		Serializator<Audio> serial = new Serializator<Audio>(context,
				"audios");
		return serial.getSerialization();
	}

	public static ArrayList<Audio> setCurentData(Context context,
			ArrayList<Audio> audios) {
		Serializator<Audio> serial = new Serializator<Audio>(
				context.getApplicationContext(), "audios");
		return serial.inSerialize(audios);
	}

	@Override
	public void refreshData() {
		getAudio();
	}

	private void getAudio() {
		refreshTask = new RefreshAudio();
		refreshTask.execute();
	}

	/**
	 * Подгружаем аудиозаписи в фоновом потоке.
	 */
	class RefreshAudio extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			linearProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... someParams) {
			try {
				// Requests up to 100 tracks of the user whose id Account holds.
				audios = VkActivity.api.getAudio(null,
						Account.account.user_id, null, 100);
				// The list's context stays after the fragment is detached; getActivity() does not.
				if (audios != null) {
					AudioFragment.setCurentData(listView.getContext(), audios);
				}
			}
			// обрабатываем исключения
			catch (IOException ex) {
				showException(ex);
				// Cancelling runs onCancelled instead of onPostExecute, so the adapter keeps
				// showing its old list.
				cancel(true);
			} catch (JSONException ex) {
				showException(ex);
				cancel(true);
			} catch (KException ex) {
				handleKException(ex);
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			setProgress(false);
			linearProgress.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Passes the loaded list to the adapter, which also resets the selected row to none.
			adapter.changeData(audios);
			setProgress(false);
			linearProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle("Аудиозаписи");
	}
}
