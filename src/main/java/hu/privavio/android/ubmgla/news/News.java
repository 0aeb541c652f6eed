/*
 * Shows the news feed as a list. The list is first filled from the copy cached in preferences;
 * when online, the feed is then fetched in the background and the fresh items replace the cached
 * ones. A successful fetch also deletes stored image files that no fresh item refers to. Tapping
 * an item opens NewsDetail with its link. When the fragment is destroyed, the shown items are
 * written back to preferences as text that RssItem.convert reads on the next start. The adapter
 * field is replaced on every addNews call and is shared by onResume and onDestroy.
 */
package hu.privavio.android.ubmgla.news;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import hu.privavio.android.ubmgla.ActDbUpdate;
import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.ubmgla.GlMenu;
import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.RootFragmentActivity;
import hu.privavio.android.ubmgla.adapters.DbResourceCursorAdapter;
import hu.privavio.android.ubmgla.fragments.RootFragment;
import hu.privavio.android.ubmgla.utils.GlCipher;
import hu.privavio.android.ubmgla.utils.MenuType;
import hu.privavio.android.utils.Connectivity;
import hu.privavio.android.utils.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class News extends RootFragment {
	private ListView mNewsListView;

	/**
	 * Static, so one fetch is tracked across all News instances, and a new view can cancel a fetch
	 * still running from an earlier one.
	 */
	private static ReadRssTask mReadTask;

	private RssAdapter adapter;

	private LinearLayout uMenu;

	private GlMenu mMenu;

	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		mContext = getActivity();

		muRoot = inflater.inflate(R.layout.fl_news, container, false);

		mMenu = new GlMenu(this, MenuType.NEWS);
		uMenu = (LinearLayout) muRoot.findViewById(R.id.menu_place);
		uMenu.addView(mMenu.getLayout());
		
		String url = "http://rss.newsfeed.example/feed.php";
		mNewsListView = (ListView) muRoot.findViewById(R.id.content);
		mNewsListView.setDivider(null);

		// Get news items from cache
		SharedPreferences preferences = AppDordeZo.getPrefs();
		// The cache is the string onDestroy saves under "rss". A missing key gives null, which
		// convert turns into an empty list, so an adapter always exists after this step.
		List<RssItem> newsCache = RssItem.convert((String) preferences.getAll().get("rss"));
		addNews(newsCache);

		// When offline, the cached items stay as the only content.
		if (Connectivity.isConnected()) {
			// If there is an update in progress, we should cancel it
			if (mReadTask != null && mReadTask.getStatus() == AsyncTask.Status.RUNNING) {
				mReadTask.cancel(true);
			}

			// Fetch the latest news from website
			mReadTask = new ReadRssTask();
			mReadTask.execute(url);
		}

		mNewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opening an article needs a connection; otherwise the host is cast to ActDbUpdate
				// to show its no-connection dialog.
				if (Connectivity.isConnected()) {
					RssItem item = (RssItem) mNewsListView.getItemAtPosition(position);
					if (item.getLink() != null) {
						Bundle extras = new Bundle();
						
						NewsDetail fragment = new NewsDetail();
						extras.putString(AppDordeZo.KEY_FILTER_LINK, item.getLink());
						fragment.setExtras(extras);
	
						((RootFragmentActivity) getActivity()).startFragment(fragment, 2);
					}
				} else {
					((ActDbUpdate) getActivity()).showDialogFragment(ActDbUpdate.DIALOG_NO_INTERNET_CONNECTION);
				}
			}
		});

		return muRoot;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (mMenu != null) {
			mMenu.setSpecialButtonVisibility();
		}
		
		super.onViewCreated(view, savedInstanceState);
	}
	
	public void onResume() {
		// Zoom is read from preferences on every resume. Setting the same adapter again makes the
		// list rebuild its rows, so getView applies the new text scale.
		if (adapter.zoomLevel != AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_ZOOM_LEVEL_INT, 0)) {
			adapter.zoomLevel = AppDordeZo.getPrefs().getInt(AppDordeZo.PREF_ZOOM_LEVEL_INT, 0);
			mNewsListView.setAdapter(adapter);
		}
		super.onResume();
	}

	public void addNews(final List<RssItem> news) {
		// Copies the list so the adapter owns its own ArrayList, which closeAdapter later clears,
		// and the caller's list stays untouched.
		adapter = new RssAdapter(mContext, R.layout.li_news_item, new ArrayList<RssItem>(news));
		mNewsListView.setAdapter(adapter);
	}

	@Override
	public void onDestroy() {
		if (mNewsListView != null) {
			// Save news list to preferences
			SharedPreferences preferences = AppDordeZo.getPrefs();
			SharedPreferences.Editor editor = preferences.edit();
			String fullList = "";
			// Each item's toString gives one item element, and concatenating them yields the text
			// that convert splits back apart.
			for (int i = 0; i < mNewsListView.getCount(); i++) {
				fullList = fullList + ((RssItem) mNewsListView.getItemAtPosition(i)).toString();
			}
			editor.putString("rss", fullList);
			editor.commit();

			// The adapter is closed only after the items were read, because closing clears the
			// list that is being saved.
			adapter.closeAdapter();
		}

		super.onDestroy();
	}

	@Override
	public void onStop() {
		// Closes the menu whenever the fragment stops.
		mMenu.closeMenu();
		super.onStop();
	}

	private class ReadRssTask extends AsyncTask<String, Integer, List<RssItem>> {
		protected List<RssItem> doInBackground(final String... urls) {
			List<RssItem> articleList = null;

			try {
				RSSHandler rh = new RSSHandler();
				articleList = rh.getLatestRssItems(urls[0]);
			} catch (Exception e) {
				// Any exception, including one from parsing, is logged and leaves articleList
				// null, which onPostExecute treats as a failed fetch.
				Log.e("RSS ERROR" + e.getClass().getName(), "Error loading RSS Feed Stream >> " + e.getMessage() + " //" + e.toString());
			}

			return articleList;
		}

		protected void onPostExecute(final List<RssItem> result) {
			super.onPostExecute(result);
			// A failed fetch keeps the news shown, the cache and its images.
			if (result == null) {
				return;
			}

			// Carry out SD card garbage collection
			SDCardGarbageCollector gc = new SDCardGarbageCollector();
			List<String> hashCodes = new ArrayList<String>();
			for (RssItem item : result) {
				if (item.getImage() != null) {
					// Items without an image add no name, so they protect no file.
					hashCodes.add(GlCipher.encrypt(item.getImage()) + "");
				}
			}
			// Only names from the fresh items are kept. Images used only by cached items that have
			// left the feed get deleted.
			gc.execute(hashCodes.toArray(new String[result.size()]));

			// Add the fresh articles to the screen
			addNews(result);
		}
	}

	private class SDCardGarbageCollector extends AsyncTask<String, Integer, Boolean> {
		protected Boolean doInBackground(final String... params) {
			// Returns true after sweeping the folder under the external storage root, and false
			// when that folder does not exist.
			File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "rssimages" + File.separator);
			if (dir.exists()) {
				File[] files = dir.listFiles(new FileFilter() {
					public boolean accept(File pathname) {
						return true;
					}
				});

				List<File> filesToDelete = new ArrayList<File>();
				for (File file : files) {
					Boolean delete = true;

					for (String hashCode : params) {
						// A file survives only if its name is one of the given strings plus .png;
						// if params holds "123", then 123.png stays and 456.png is deleted.
						if (file.getName().equals(hashCode + ".png")) {
							delete = false;
							break;
						}
					}

					if (delete) {
						filesToDelete.add(file);
					}
				}

				// Files are deleted after the scan. A failed delete is only logged in debug
				// builds, and the sweep still returns true.
				for (File file : filesToDelete) {
					if (file.delete() == false) {
						if (AppDordeZo.DEBUG) Log.e("Error on deleting file: " + file.getName());
					}
				}

				return true;
			}

			return false;
		}
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public String getTitle() {
		return getResources().getString(R.string.menu_news);
	}

	@Override
	public DbResourceCursorAdapter<?> getAdapter() {
		return null;
	}
}
