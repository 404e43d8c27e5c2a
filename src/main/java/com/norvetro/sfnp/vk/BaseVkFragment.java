package com.norvetro.sfnp.vk;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.elvaza.kate.api.KException;
import com.norvetro.sfnp.R;

/**
 * Base for the VK list screens. List clicks go to itemClick and swipe-to-refresh goes to
 * refreshData, so subclasses only supply those two.
 */
public abstract class BaseVkFragment extends Fragment implements AdapterView.OnItemClickListener,SwipeRefreshLayout.OnRefreshListener {
	
	private String message = null;
	
	public LinearLayout linearProgress;
	public ListView listView;
	public SwipeRefreshLayout swipeRefreshLauout;
	
	/**
	 * Must run on the inflated layout before listView, linearProgress or setProgress is used. The
	 * layout must contain linearLoading, listAllSongs and refresh. Returns the same view so
	 * onCreateView can return it directly.
	 */
	public View initialiseUi(View view)
	{
		linearProgress = (LinearLayout) view.findViewById(R.id.linearLoading);
		listView = (ListView) view.findViewById(R.id.listAllSongs);
		swipeRefreshLauout = (SwipeRefreshLayout)view.findViewById(R.id.refresh);
		swipeRefreshLauout.setOnRefreshListener(this);
		return view;
	}
	
	public void getPullToRefreshAttacher(View view)
	{
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) 
	{
		itemClick(position);
	}
	
	public abstract void refreshData();
	public abstract void itemClick(int position);
	
	public void handleKException(KException e)
	{
		// a failed authorization invalidates the stored token
		if (e.getMessage().contains("authorization failed"))
		{
			Account.account.access_token = null;
			// The list's context stays after the user has left the screen; getActivity() does not.
			Account.account.save(listView.getContext());
			VkActivity.isRegister = false;
		}
		showException(e);
	}
	
	/**
	 * Can be called from a background task, so the toast is posted to the UI thread. The runnable
	 * reads the message field when it runs, so the text shown is the one from the latest call.
	 * Once the user has left the screen there is no activity, and no toast.
	 */
	public void showException(final Exception e) {
		e.printStackTrace();
		message = e.getMessage();
		Activity activity = getActivity();
		if (activity != null)
			activity.runOnUiThread(runnable);
	}
	
	private final Runnable runnable = new MessageRunnable();

	class MessageRunnable implements Runnable
	{

		@Override
		public void run() {
			if (getActivity() != null)
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onRefresh() {
		refreshData();
	}
	
	/**
	 * Controls only the swipe spinner. Subclasses toggle the linearProgress overlay separately.
	 */
	public void setProgress(boolean state)
	{
		swipeRefreshLauout.setRefreshing(state);
	}

}
