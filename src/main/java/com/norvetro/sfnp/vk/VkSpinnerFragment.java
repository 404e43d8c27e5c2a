/*
 * Switches the action bar to list navigation with Audios and Videos entries, and swaps the
 * matching child fragment into news_content whenever an entry is chosen. Each choice is stored in
 * "settings" and read back in onActivityCreated, so the last tab returns when the fragment is
 * shown again. Control runs from setSelectedNavigationItem through onNavigationItemSelected and
 * setContent to getItemFragment.
 */
package com.norvetro.sfnp.vk;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.norvetro.help.Preferences;
import com.norvetro.sfnp.R;

public class VkSpinnerFragment extends Fragment implements
		ActionBar.OnNavigationListener {

	private String[] titles = { "Audios", "Videos" };

	private String title;

	private int position;

	private Fragment fragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.news_view_spinner, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		title = "Vk";

		// The key becomes "Vk_spiner"; the default of 0 selects Audios.
		position = Preferences.getIntPreferences(getActivity(), "settings", title
				+ "_spiner", 0);

		bar = getActivity().getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// The Holo theme wrapper styles the spinner rows built by the adapter.
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
				getActivity(), android.R.style.Theme_Holo);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				contextThemeWrapper, android.R.layout.simple_spinner_item,
				titles);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bar.setListNavigationCallbacks(adapter, this);
		// Selects the saved entry, so the stored tab is the one shown.
		bar.setSelectedNavigationItem(position);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {

		setContent(itemPosition);

		return false;
	}

	private ActionBar bar;

	private void setContent(int itemPosition) {

		// Saves the position before the swap, so every choice persists.
		Preferences.setIntPreferences(getActivity(), "settings", title + "_spiner",
				itemPosition);

		fragment = getItemFragment(itemPosition);

		getActivity()
				.getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.news_content, fragment)
				.commit();

	}

	private Fragment getItemFragment(int itemPosition) {

		Fragment f = null;

		// Only positions 0 and 1 map to fragments, matching the two titles; any other index
		// returns null.
		switch (itemPosition) {
		case 0:
			f = new AudioFragment();
			break;
		case 1:
			f = new VideoFragment();
			break;
		
		}

		return f;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
