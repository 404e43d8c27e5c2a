/*
 * Searches VK audio for the query passed in the "_query" argument and lists the results through
 * SearchAdapter. The search runs once the activity exists and again on each pull-to-refresh. A row
 * click only expands that row's control strip.
 */
package com.norvetro.sfnp.vk;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvaza.kate.api.Audio;
import com.elvaza.kate.api.KException;
import com.norvetro.sfnp.R;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class SearchVkFragment extends BaseVkFragment {
	
	private SearchAudio searchTask;
	private ArrayList<Audio> audios;
	private SearchAdapter adapter;
	private String query;
	
	public SearchVkFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		return initialiseUi(inflater.inflate(R.layout.list_vk, container, false));
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
	{
        super.onActivityCreated(savedInstanceState);
        
        audios = new ArrayList<Audio>();
        // getArguments() must have been set by the code that created the fragment, or this line
        // fails.
        this.query = super.getArguments().getString("_query");
        this.adapter = new SearchAdapter(audios, getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        getAudio();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onResume runs again whenever the user returns to the screen, so the title is set here
		// rather than once.
		getActivity().getActionBar().setTitle(this.query);
	}
	
	class SearchAudio extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			linearProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(Void... nill) {
			try {
				// The request asks for up to 100 results. On failure the field keeps its earlier
				// list, and cancel(true) sends the task to onCancelled, so the adapter is left
				// unchanged.
				audios = VkActivity.api.searchAudio(query, "0", "0", 100l, null,Account.account.access_token, null);
			} catch (IOException e) {
				showException(e);
				cancel(true);
			} catch (JSONException e) {
				showException(e);
				cancel(true);
			} catch (KException e) {
				handleKException(e);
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
			adapter.changeData(audios);
			setProgress(false);
			linearProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public void refreshData() {
		getAudio();
	}
	
	@Override
	public void itemClick(int position)
	{
		// The click position is passed straight to the adapter as the one row to expand.
		adapter.updateData(position);
	}
	
	private void getAudio()
	{
		searchTask = new SearchAudio();
		searchTask.execute();
	}

}
