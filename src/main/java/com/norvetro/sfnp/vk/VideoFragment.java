/*
 * Lists the user's VK videos, first from a cache saved under "videos" and then from a network
 * fetch that replaces the list and rewrites the cache. A row click opens a text share of the
 * video's player URL. Pull-to-refresh runs the same fetch again, with a new task created on each
 * call.
 */
package com.norvetro.sfnp.vk;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvaza.kate.api.KException;
import com.elvaza.kate.api.Video;
import com.norvetro.sfnp.R;
import com.norvetro.sfnp.Serializator;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class VideoFragment extends BaseVkFragment {
	
	private RefreshVideo refreshTask;
	private ArrayList<Video> videos;
	private VideoAdapter adapter;
	
	public VideoFragment() {
	}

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
        
        // The cached list is shown at once, before the network fetch started below returns.
        videos = getCurentData(getActivity());
        adapter = new VideoAdapter(videos, getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        getVideo();
	}
	
	@Override
    public void itemClick(int position)
    {
		final Video data = videos.get(position);
    	
    	// ACTION_SEND with text/plain hands the player URL to any app that accepts shared text. No
    	// chooser is built, so the system picks or asks.
    	getActivity().startActivity(getDefaultIntent(data.player));
    }
    
    private Intent getDefaultIntent(String url) 
    {
	    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_TEXT, url);
	    return intent;
	}
    
    public static ArrayList<Video> getCurentData(Context context)
	{
		Serializator<Video> serial = new Serializator<Video>(context,"videos");
		return serial.getSerialization();
	}
	
	/**
	 * The application context is used because this runs from the background task and must not
	 * depend on the fragment's activity.
	 */
	public static ArrayList<Video> setCurentData(Context context, ArrayList<Video> videos)
	{
		Serializator<Video> serial = new Serializator<Video>(context.getApplicationContext(),"videos");
		return serial.inSerialize(videos);
	}
	
	class RefreshVideo extends AsyncTask<Void, Void, Void>
	{
		// Handed to the list in onPostExecute, so a click meanwhile reads the rows on screen.
		private ArrayList<Video> loaded;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			linearProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(Void... nill) {
			try {
				// The video request uses the saved account's user id and token.
				loaded = VkActivity.api.getVideo(null, Account.account.user_id, null, "360", null, null, Account.account.access_token);
				// Only a non-null result is written to the cache, so a null response leaves the
				// previous cache in place. The list's context stays after the fragment is detached.
				if (loaded != null)
				{
					setCurentData(listView.getContext(), loaded);
				}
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
			// The field is replaced on the UI thread in the same step as the adapter, so itemClick
			// indexes the same list the user sees.
			videos = loaded;
			adapter.changeData(videos);
			setProgress(false);
			linearProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public void refreshData() {
		getVideo();
	}

	private void getVideo()
	{
		refreshTask = new RefreshVideo();
		refreshTask.execute();
	}

}
