package com.galtetia.views.fragments.social;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.adapters.NewRowSearchUserFragmentAdapter;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.views.fragments.IShowedFragment;
import com.galtetia.views.fragments.WebDetailActivity;
import com.galtetia.views.fragments.social.model.ProfilesJSON;
import com.galtetia.views.fragments.social.model.SearchUserProfileParserJSON;
import com.galtetia.webservices.WSHttp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search users and show the results in a list.
 * 
 * The user can click on a list item and the application will load that
 * user's profile.
 * 
 */
public class UserSearchFragment extends SherlockListFragment implements
		IShowedFragment {

	private NewRowSearchUserFragmentAdapter rowSearchUser;
	private int lastLoaded = 0;
	private Preferences prefs;
	private ProfilesJSON profilesJSON; // Object that has the profiles
														// retrieved from the
														// service
	private GetDataTask loader; // Loader for the search text
	private GetDataTaskLastActiveUsers loaderLastActiveUsers; // Loader for last
																// active users
																// list

	private int pagina;
	private int maxComments;
	private boolean isMoreReviews;
	private EditText searchText;
	private ImageButton cancelButton;
	private LinearLayout linRoot;
	private aGuideDatabase bd;
	private boolean search = false; // Detect search mode for loading data on
									// the onScroll event
	private String title;
	private ProgressBar pBar;
	private String keySearch = null;
	private boolean noShowMenu = true;
	private TextView header;
	private ListView listView; // List View visualization

	/**
	 * Empty constructor
	 */
	public UserSearchFragment() {
		// The retained instance keeps fields such as pagina and profilesJSON across configuration
		// changes.
		this.setHasOptionsMenu(true);
		setRetainInstance(true);
	}

	/**
	 * Create a new instance of UserSearchFragment.
	 * 
	 * @return Return the search fragment object
	 */
	public static Fragment newInstance() {
		UserSearchFragment f = new UserSearchFragment();
		return f;
	}

	/**
	 * Method onCreate override
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Method to know if the menu should not be shown
	 * 
	 * @return True if the menu should not be shown
	 */
	public boolean isNoShowMenu() {
		return noShowMenu;
	}

	/**
	 * Method to set if the menu should not be shown
	 * 
	 * @param noShowMenu
	 *            True if the menu should not be shown
	 */
	public void setNoShowMenu(boolean noShowMenu) {
		this.noShowMenu = noShowMenu;
	}

	/**
	 * Method onCreateView override
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent. The fragment framework attaches the returned view.
		linRoot = (LinearLayout) inflater.inflate(
				R.layout.new_user_search_fragment, null);
		return linRoot;
	}

	/**
	 * Method onSaveInstanceState override
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Method onActivityCreated override
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getListView needs the view returned by onCreateView, so initialisation waits until the
		// activity is created.
		initData(linRoot);
	}

	/**
	 * Method to init the data and listeners of the search users screen
	 * 
	 * @param linRoot
	 *            LinearLayout object with the screen layout
	 */
	private void initData(LinearLayout linRoot) {
		prefs = Preferences.getInstance(getActivity());
		bd = aGuideDatabase.getInstance(getActivity());
		pBar = (ProgressBar) linRoot.findViewById(R.id.user_search_progress);

		title = bd.getTitleFromMenuItem("search_users",
				prefs.getDefaultLanguage());
		// Falls back to the bundled string when the database has no title for this menu item in
		// the default language.
		if (title == null)
			title = getResources().getString(R.string.menu_search_users);
		getActivity().setTitle(title);

		stopLoadsAndClearProfiles();
		search = false;
		lastLoaded = 0;
		pagina = 0;
		// The literal 20 in the scroll check and in the selection math after each load assumes
		// this page size, so change them together.
		maxComments = 20;
		isMoreReviews = true;

		setListListener(linRoot);
		setSearchListener(linRoot);
		getLastActiveUsers();
	}

	/**
	 * Method to delete the existing options menu and load our new search menu
	 * items. 1- Map users
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clears the items added by the activity so only this screen's menu is shown.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(
				R.menu.abs_menu_search_user, menu);

		getActivity().setTitle(title);
		getSherlockActivity().getSupportActionBar().setIcon(
				R.drawable.ic_drawer);

	}

	/**
	 * Method to detect if a menu item has been clicked
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean resp = false;

		switch (item.getItemId()) {
		// Map users item
		case R.id.search_users_map:
			loadUsersLocations();
			resp = true;
			break;
		default:
			resp = super.onOptionsItemSelected(item);
			break;
		}

		return resp;
	}

	/**
	 * Method to set the listener to load the full list of items
	 * 
	 * @param linRoot
	 *            Layout of the screen
	 */
	private void setListListener(LinearLayout linRoot) {
		listView = getListView();
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setCacheColorHint(0);
		listView.setVerticalScrollBarEnabled(false);
		header = (TextView) linRoot.findViewById(R.id.top_commenters_text);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// The clicked position indexes profilesJSON directly, so the adapter rows must
				// stay in the same order as this list.
				Utils.loadProfile(getSherlockActivity(), profilesJSON
						.getProfileItem(pos).getUserProfileID(), false);
			}
		});

		// Swiping detection, checking that the bottom of the screen is reached,
		// to load
		// more results.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				if (search) // Load data keeping the search
				{
					// Loads the next page only when the last row is visible, the list already
					// holds at least pagina * 20 rows, and this bottom position has not started a
					// load before. Example: after page 1 with 20 rows, first visible 12 plus 8
					// visible gives 20, which equals the total and 1 * 20, so page 2 is requested
					// once and lastLoaded becomes 20.
					if (totalItemCount > 0
							&& (firstVisibleItem + visibleItemCount) == totalItemCount
							&& firstVisibleItem + visibleItemCount >= (pagina * 20)
							&& lastLoaded != (firstVisibleItem + visibleItemCount))

					{
						lastLoaded = firstVisibleItem + visibleItemCount;

						if (isMoreReviews && keySearch != null) {
							loader = new GetDataTask(keySearch);
							loader.execute();
						}
					}
				} else // Load data for the last active users
				{
					// Same bottom-of-list rule as the search branch, but it pages through the last
					// active users instead.
					if (totalItemCount > 0
							&& (firstVisibleItem + visibleItemCount) == totalItemCount
							&& firstVisibleItem + visibleItemCount >= (pagina * 20)
							&& lastLoaded != (firstVisibleItem + visibleItemCount))

					{
						lastLoaded = firstVisibleItem + visibleItemCount;

						if (isMoreReviews) {
							loaderLastActiveUsers = new GetDataTaskLastActiveUsers();
							loaderLastActiveUsers.execute();
						}
					}
				}
			}
		});
	}

	/**
	 * Method to set the listener for the search text.
	 * 
	 * @param linRoot
	 *            Layout of the screen
	 */
	private void setSearchListener(LinearLayout linRoot) {
		searchText = (EditText) linRoot.findViewById(R.id.search_text);
		searchText.setText("");
		searchText.requestFocus();

		searchText.setOnClickListener(new View.OnClickListener() {

			// Each tap clears the query, shows the cancel button and hides the empty-list message.
			@Override
			public void onClick(View v) {
				((EditText) v).setText("");
				if (cancelButton != null)
					cancelButton.setVisibility(View.VISIBLE);
				if (linRoot != null) {
					TextView empty = (TextView) linRoot
							.findViewById(android.R.id.empty);
					empty.setVisibility(View.GONE);
				}
				if (searchText != null) {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchText, 0);
				}
			}
		});

		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					// A new search resets the paging state and cancels both loaders so results
					// from an earlier query, or from the last active users, cannot be appended to
					// the new list.
					search = true;
					lastLoaded = 0;
					pagina = 0;
					isMoreReviews = true;
					if (loader != null && !loader.isCancelled()) {
						loader.cancel(true);
						loader = null;
					}
					if (loaderLastActiveUsers != null
							&& !loaderLastActiveUsers.isCancelled()) {
						loaderLastActiveUsers.cancel(true);
						loaderLastActiveUsers = null;
					}

					// A query that is empty or exactly one space starts no request.
					if (searchText != null
							&& !searchText.getText().toString().equals("")
							&& !searchText.getText().toString().equals(" ")) {
						InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchText.getWindowToken(),
								0);
						searchText.clearFocus();

						// The list is emptied before the first page arrives. profilesJSON is
						// dropped so the new results do not append to the old ones.
						rowSearchUser = new NewRowSearchUserFragmentAdapter(
								getActivity(), null);
						setListAdapter(rowSearchUser);
						if (profilesJSON != null) {
							profilesJSON.cleanList();
							profilesJSON = null;
						}

						keySearch = searchText.getText().toString();
						loader = new GetDataTask(keySearch);
						loader.execute();

						if (header != null && keySearch != null)
							header.setText(String.format(getSherlockActivity()
									.getString(R.string.searching_users),
									keySearch));
					}
				}
				// Returning false lets the default editor action handling run as well.
				return false;
			}
		});

		cancelButton = (ImageButton) linRoot.findViewById(R.id.cancel_button);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);

				// Leaves search mode and reloads the last active users from page one, discarding
				// any search results.
				isMoreReviews = true;
				search = false;
				lastLoaded = 0;
				pagina = 0;
				isMoreReviews = true;
				if (loaderLastActiveUsers != null
						&& !loaderLastActiveUsers.isCancelled()) {
					loaderLastActiveUsers.cancel(true);
					loaderLastActiveUsers = null;
				}
				if (loader != null && !loader.isCancelled()) {
					loader.cancel(true);
					loader = null;
				}
				if (profilesJSON != null) {
					profilesJSON.cleanList();
					profilesJSON = null;
				}
				if (searchText != null) {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
					searchText.setText("");
					searchText.clearFocus();

					rowSearchUser = new NewRowSearchUserFragmentAdapter(
							getActivity(), null);
					setListAdapter(rowSearchUser);
					getLastActiveUsers();
				}
			}
		});
	}

	/**
	 * Method to load the top commenters from the Web Service and show them at
	 * screen.
	 */
	private void getLastActiveUsers() {
		rowSearchUser = new NewRowSearchUserFragmentAdapter(getActivity(), null);
		setListAdapter(rowSearchUser);

		loaderLastActiveUsers = new GetDataTaskLastActiveUsers();
		loaderLastActiveUsers.execute();
	}

	/**
	 * Method to load the progress bar as indeterminate.
	 */
	private void setProgressBarVisible() {
		if (getSherlockActivity() != null)
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
					true);
	}

	/**
	 * Method to remove the progress bar as indeterminate.
	 */
	private void setProgressBarGone() {
		if (getSherlockActivity() != null)
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
					false);
	}

	/**
	 * Method onResume override
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Method onShowedFragment override
	 */
	@Override
	public void onShowedFragment() {
	}

	/**
	 * Method to know if there are more results to load in the search process
	 * 
	 * @param objJSON
	 *            JSONObject object with the search results.
	 */
	private void setMoreReviewsSearch(JSONObject objJSON) {
		// More pages exist while the response carries a non-null "next" field. Once it is null or
		// missing, reaching the bottom no longer starts a load.
		isMoreReviews = !objJSON.isNull("next") ? true : false;
	}

	/**
	 * Method to read the search results and filling the ProfileJSON object
	 * 
	 * @param resp
	 *            String with the search results.
	 * @return True if the results could not be read and False if not.
	 */
	private boolean getSearchResultsResponse(String resp) {
		// Returns true only when the parser produced no profile list.
		boolean resultsEmpty = false;
		/* Result parsing */
		SearchUserProfileParserJSON parser = new SearchUserProfileParserJSON(
				resp);
		parser.parseProfileJSON();

		if (parser.getProfilesJSON() != null) {
			/* Result interpretation */
			if (header != null && keySearch != null) {
				if (search)
					header.setText(String.format(getSherlockActivity()
							.getString(R.string.search_results), keySearch));
				else
					header.setText(R.string.top_commenters_text);
			}
			JSONObject objJSON;
			// A response the parser accepted but which is not a valid JSON object leaves
			// isMoreReviews unchanged.
			try {
				objJSON = new JSONObject(resp);
				setMoreReviewsSearch(objJSON);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			/* Generate the list of users */
			if (profilesJSON == null)
				profilesJSON = new ProfilesJSON();
			// Each page is appended to the profiles already held, so the list grows across pages.
			// It restarts only when profilesJSON is set back to null by a new search or by the
			// cancel button.
			for (int i = 0; i < parser.getProfilesJSON().getCount(); i++)
				profilesJSON.addProfileItem(parser.getProfilesJSON()
						.getProfileItem(i));

			if (profilesJSON != null) {
				// A new adapter is built over the accumulated list on every page rather than
				// updating the existing one.
				loadData(profilesJSON); // Loading the adapter

				if (linRoot != null && profilesJSON.getCount() == 0) {
					TextView empty = (TextView) linRoot
							.findViewById(android.R.id.empty);
					empty.setVisibility(View.VISIBLE);
					empty.setText(R.string.no_users_found);

					Toast.makeText(getActivity(), R.string.no_results,
							Toast.LENGTH_LONG).show();
				}
			} else // No user profiles found
			{
				resultsEmpty = true;
				Toast.makeText(getActivity(),
						R.string.notification_list_error, Toast.LENGTH_LONG)
						.show();
			}
		} else // No user profiles found
		{
			resultsEmpty = true;
			Toast.makeText(getActivity(), R.string.notification_list_error,
					Toast.LENGTH_LONG).show();

		}

		// A parse failure also puts the "no results" text in the empty view, besides the error
		// toast.
		if (resultsEmpty && linRoot != null) {
			TextView empty = (TextView) linRoot
					.findViewById(android.R.id.empty);
			empty.setVisibility(View.VISIBLE);
			empty.setText(R.string.no_results);
		}

		return resultsEmpty;
	}

	/**
	 * Method to load the data in the adapter and load at screen the search
	 * results.
	 * 
	 * @param users
	 *            ProfileJSON object with the search results.
	 */
	private void loadData(ProfilesJSON users) {

		if (users != null) {
			rowSearchUser = new NewRowSearchUserFragmentAdapter(getActivity(),
					users);
			setListAdapter(rowSearchUser);
		}
	}

	/**
	 * Method onPause override
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Method onDestroy override
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any running loaders and drops the view and data references when the fragment is
		// destroyed.
		cleanUserSearchFragment();
	}

	/**
	 * Cancels both loaders and drops the loaded profiles.
	 */
	private void stopLoadsAndClearProfiles() {
		if (loader != null && !loader.isCancelled()) {
			loader.cancel(true);
			loader = null;
		}
		if (loaderLastActiveUsers != null
				&& !loaderLastActiveUsers.isCancelled()) {
			loaderLastActiveUsers.cancel(true);
			loaderLastActiveUsers = null;
		}

		if (profilesJSON != null) {
			profilesJSON.cleanList();
			profilesJSON = null;
		}
	}

	/**
	 * Method to free the memory
	 */
	public void cleanUserSearchFragment() {
		stopLoadsAndClearProfiles();

		title = null;
		prefs = null;
		linRoot = null;
		pBar = null;
		searchText = null;
		cancelButton = null;
		rowSearchUser = null;
		header = null;
	}

	/**
	 * Method to load all the locations of the diferent users at one screen
	 */
	public void loadUsersLocations() {
		// Sending data to the WebDetailActivity
		Bundle usersMap = new Bundle();
		// These extras are passed to WebDetailActivity in the intent below.
		usersMap.putString("webPage",
				"http://www.appmaker.example/maps/markers.html");
		usersMap.putString("titulo", "Users Map");
		usersMap.putInt("return_activity", 1);
		usersMap.putInt("initialScale", 100);
		usersMap.putBoolean("noZoom", true);

		// Create the actual intent for open the website.
		Intent usersMapIntent = new Intent(getSherlockActivity(),
				WebDetailActivity.class);
		usersMapIntent.putExtras(usersMap);

		// Load the website to the screen
		getSherlockActivity().startActivity(usersMapIntent);
	}

	/**
	 * Inner class to load the data in background
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {

		/**
		 * Holds the query text. Inside this task it hides the outer boolean field of the same
		 * name.
		 */
		private String search;

		/**
		 * Page number requested by this task.
		 */
		private int page;

		/**
		 * GetDataTask constructor
		 * 
		 * @param search
		 *            String object with the search key
		 */
		public GetDataTask(String search) {
			this.search = search;
		}

		/**
		 * Method onPreExecute override. To init the task
		 */
		@Override
		protected void onPreExecute() {
			pagina++;
			page = pagina;
			setProgressBarVisible();
			if (pBar != null)
				pBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Method doInBackground override. To start the task
		 */
		@Override
		protected String doInBackground(Void... params) {
			// prefs is set to null by cleanUserSearchFragment, so it is fetched again before use.
			if (prefs == null)
				prefs = Preferences.getInstance(getActivity());
			String resp = null;
			// When getStatus() is false no request is made and the task returns null.
			if (prefs.getStatus()) {
				// The page counter is advanced in onPreExecute so the service receives the next
				// page number. A null result steps it back in onPostExecute so the same page is
				// asked for on the next load.
				try {
					resp = WSHttp.searchUserProfileJSON(
							prefs.getIdGuide(), this.search, page,
							maxComments);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return resp;
		}

		/**
		 * Method onPostExecute override. To process the data retrieved from the
		 * background
		 */
		@Override
		protected void onPostExecute(String result) {
			// A task cancelled by a new search, the cancel button or onDestroy must not touch the
			// list. onCancelled only hides the progress indicators.
			if (!isCancelled()) {
				if (result == null) {
					if (prefs.getStatus())
						Toast.makeText(getActivity(),
								R.string.notification_list_error,
								Toast.LENGTH_LONG).show();
					if (linRoot != null) {
						TextView empty = (TextView) linRoot
								.findViewById(android.R.id.empty);
						empty.setVisibility(View.VISIBLE);
						empty.setText(R.string.no_results);
					}

					pagina--;
				} else
					// Generate the search results
					getSearchResultsResponse(result);

				// Compares the scrolled position with the first row of the page just loaded.
				// Example: lastLoaded 20 and pagina 2 give 20 - 20 = 0, so the list is positioned
				// at row 20, the first row of the new page. On the first page both values are 0
				// and row 0 is selected.
				int index = lastLoaded
						- ((pagina - 1) * 20);

				if (index >= 0)
					listView.setSelection((pagina - 1)
							* 20);

				setProgressBarGone();
				if (pBar != null)
					pBar.setVisibility(View.GONE);

				super.onPostExecute(result);
			}
		}

		/**
		 * Method onCancelled override. To cancel the background task
		 */
		@Override
		protected void onCancelled() {
			setProgressBarGone();
			if (pBar != null)
				pBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Inner class to load the data in background
	 */
	private class GetDataTaskLastActiveUsers extends
			AsyncTask<Void, Void, String> {
		/**
		 * GetDataTaskLastActiveUsers constructor
		 */
		public GetDataTaskLastActiveUsers() {
		}

		/**
		 * Page number requested by this task.
		 */
		private int page;

		/**
		 * Method onPreExecute override. To init the task
		 */
		@Override
		protected void onPreExecute() {
			pagina++;
			page = pagina;
			setProgressBarVisible();
			if (pBar != null)
				pBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Method doInBackground override. To start the task
		 */
		@Override
		protected String doInBackground(Void... params) {
			if (prefs == null)
				prefs = Preferences.getInstance(getActivity());
			String resp = null;
			if (prefs.getStatus()) {
				// Same page counting as the search task: advanced in onPreExecute, stepped back on
				// a null result.
				try {
					resp = WSHttp.getTopCommentersProfileJSON(
							prefs.getIdGuide(), page, maxComments);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return resp;
		}

		/**
		 * Method onPostExecute override. To process the data retrieved from the
		 * background
		 */
		@Override
		protected void onPostExecute(String result) {
			if (!isCancelled()) {
				if (result == null) {
					if (prefs.getStatus())
						Toast.makeText(getActivity(),
								R.string.notification_list_error,
								Toast.LENGTH_LONG).show();
					if (linRoot != null) {
						TextView empty = (TextView) linRoot
								.findViewById(android.R.id.empty);
						empty.setVisibility(View.VISIBLE);
						empty.setText(R.string.no_results);
					}

					pagina--;
				} else
					// Generate the search results
					getSearchResultsResponse(result);

				int index = lastLoaded
						- ((pagina - 1) * 20);

				if (index >= 0)
					listView.setSelection((pagina - 1)
							* 20);

				setProgressBarGone();
				if (pBar != null)
					pBar.setVisibility(View.GONE);

				super.onPostExecute(result);
			}
		}

		/**
		 * Method onCancelled override. To cancel the background task
		 */
		@Override
		protected void onCancelled() {
			setProgressBarGone();
			if (pBar != null)
				pBar.setVisibility(View.GONE);
		}
	}

}
