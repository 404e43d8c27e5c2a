/*
 * Restores a saved VK account when created, builds the shared static Api client from its token,
 * and then either adds VkSpinnerFragment or launches LoginActivity for a result. A successful
 * login stores the returned token and user id through Account, then finishes this activity. A
 * submitted search replaces the content frame with a SearchVkFragment on the back stack. The
 * menu's vk item clears the stored token and finishes. The static api and isRegister fields are
 * the state shared with other classes.
 */
package com.norvetro.sfnp.vk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SearchView;

import com.elvaza.kate.api.Api;
import com.norvetro.sfnp.DownloadActivity;
import com.norvetro.sfnp.R;

import unnamed.LogCatBroadcaster;

/**
 * Hosts the VK screens. On start it restores the saved account and either shows VkSpinnerFragment
 * (audios or videos) or opens LoginActivity.
 */
public class VkActivity extends FragmentActivity implements
		SearchView.OnQueryTextListener {

	/**
	 * Request code that onActivityResult matches to recognise the login result.
	 */
	private static final int REQUEST_LOGIN = 0;

	/**
	 * Static so other classes can reach it; each replaceLoginFragment call reassigns it, with a
	 * null token when no account is stored.
	 */
	public static Api api;

	public static boolean isRegister;

	private SearchView mSearchView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		replaceLoginFragment();
	}

	public void replaceLoginFragment() {

		// Must run before the token check, because the check reads the values loaded here.
		Account.account.restore(this);
		if (Account.account.access_token != null) {
			isRegister = true;
			api = new Api(Account.account.access_token, "YOUR_VK_APP_ID");
			showSpinnerFragment();
		} else {
			isRegister = false;
			api = new Api(null, "YOUR_VK_APP_ID");
			startLoginActivity();
		}
	}

	private void showSpinnerFragment() {
		FragmentManager fm = getSupportFragmentManager();
		// A recreated activity has its fragments restored already.
		if (fm.findFragmentById(R.id.content_frame) != null)
			return;
		VkSpinnerFragment fragment = new VkSpinnerFragment();
		fm.beginTransaction().add(R.id.content_frame, fragment).commit();

	}

	public void startLoginActivity() {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivityForResult(intent, REQUEST_LOGIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
			Account.account.access_token = data.getStringExtra("token");
			// A missing extra leaves the user id at 0.
			Account.account.user_id = data.getLongExtra("user_id", 0);
			Account.account.save(this);

			isRegister = true;

			// After a login, this activity finishes instead of showing the spinner fragment.
			this.finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		// setupSearchView relies on mSearchView being assigned here first.
		mSearchView = (SearchView) searchItem.getActionView();
		setupSearchView(searchItem);
		return true;
	}

	private void setupSearchView(MenuItem searchItem) {

		mSearchView.setOnQueryTextListener(this);

	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Bundle bundle = new Bundle();
		Fragment fragmnet = new SearchVkFragment();
		// The query travels to the fragment as the "_query" argument.
		bundle.putString("_query", query);
		fragmnet.setArguments(bundle);

		FragmentManager fm = getSupportFragmentManager();
		// Uses replace plus the back stack, so Back restores the content that was shown before the
		// search.
		fm.beginTransaction()
				.replace(R.id.content_frame, fragmnet)
				.addToBackStack(null).commit();
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {

		case R.id.vk:
			// Clearing and saving the token makes the next restore find none, so
			// replaceLoginFragment opens LoginActivity.
			Account.account.access_token = null;
			Account.account.user_id = 0;
			Account.account.save(this);

			this.finish();

			break;

		case R.id.downloads:
			startActivity(new Intent(this, DownloadActivity.class));
			break;

		}

		return true;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

}
