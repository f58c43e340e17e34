/*
 * Builds process-wide singletons at startup and exposes them through static getters: a database
 * helper, a Volley request queue, a bitmap cache with disk and memory layers, and an ImageLoader
 * that uses both. Startup also enables push notifications and starts RennoraService. Other helpers
 * supply external-storage folders and temp files for images and video, and hold session state such
 * as the current user, server status and a stored date. Service base URLs are read lazily from
 * shared preferences into static fields, and the setters write both places. Getters that depend on
 * onCreate return null before it runs, and getPreferences throws then.
 */
package com.rennora.rennora;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.commands.GetFlyerListCommand;
import com.rennora.rennora.commands.GetRennoraPicksCommand;
import com.rennora.rennora.model.DatabaseHelper;
import com.rennora.rennora.model.ServerStatus;
import com.rennora.rennora.model.User;
import com.urbanairship.UAirship;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class RennoraApplication extends MultiDexApplication {
	private static Context sContext;

	/**
	 * Library setting: evicted bitmaps are recycled only on platform versions before Honeycomb.
	 */
	public static final BitmapLruCache.RecyclePolicy RECYCLE_POLICY = BitmapLruCache.RecyclePolicy.PRE_HONEYCOMB_ONLY;
	private static BitmapLruCache sImageCache;
	private static ImageLoader sImageLoader;
	private static boolean sIsHighDpi;
	public static final String ACCOUNT_DATA_PREFERENCES = "account_data";
	public static final String PREF_SAVE_ORIGINAL_TO_GALLERY = "saveOriginalToGallery";
	public static final String PREF_LAST_VIEWED_BUDDY_EVENT = "lastViewedBuddyEventDateTime";
	public static final String PREF_LAST_VIEWED_FLYER_EVENT_DATETIME = "lastViewedFlyerEventDateTime";
	public static final String PREF_LAST_VIEWED_FLYER_EVENT_ID = "lastViewedFlyerEventId";
	public static final String PREFS_APP_VERSION = "app_version_name";
	public static final String PREF_CLICKED_3DAY = "hasClicked3Day";
	public static final String PREF_CLICKED_POSTS = "hasClickedPosts";
	public static final String PREF_LAST_SELECTED_SUBSCRIPTIONID = "subscription_id";
	public static final String PREF_LOAD_COUNT = "loadCount";
	public static final String PREF_SEEN_3DAY = "hasSeen3Day";
	public static final String PREF_SEEN_PHOTO_LIKE = "hasSeenPhotoLike";
	public static final String PREF_SEEN_PHOTO_SHARE = "hasSeenPhotoShare";
	private static ServerStatus sServerStatus;

	public static final String PREF_BACKEND = "backend";
	public static final String PREF_SEARCH_BROKER = "searchBroker";
	public static final String PREF_SUBSCRIPTIONS = "subscriptions";
	/**
	 * Cached preference values; null means not read yet, which the getters check.
	 */
	private static String sBackend;
	private static String sSearchBroker;
	/** The picture search (Yahoo BOSS images and related searches) and its query suggestions. */
	public static final String PREF_IMAGE_SEARCH = "imageSearch";
	public static final String PREF_SEARCH_SUGGEST = "searchSuggest";
	private static String sImageSearch;
	private static String sSearchSuggest;
	/**
	 * Set only through setCurrentDate; nothing here reads the clock into it.
	 */
	private static DateTime sCurrentDate;
	private static DatabaseHelper sDatabaseHelper;

	private static RequestQueue sRequestQueue;
	private static User sUser;

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored first because getPreferences and the static helpers use it.
		sContext = getApplicationContext();
		sDatabaseHelper = new DatabaseHelper(sContext);
		sRequestQueue = Volley.newRequestQueue(this);
		// The disk cache goes in the folder from getLRUCacheTempImageDirectory, which is null when
		// external storage isn't mounted or the folder can't be made.
		sImageCache = new BitmapLruCache.Builder(this).setDiskCacheEnabled(true).setMemoryCacheEnabled(true)
				.setRecyclePolicy(RECYCLE_POLICY).setDiskCacheLocation(getLRUCacheTempImageDirectory()).build();
		// The ImageLoader fetches through the shared request queue and uses sImageCache as its
		// cache.
		sImageLoader = new ImageLoader(sRequestQueue, sImageCache);
		// takeOff must come before UAirship.shared(); the next line turns user notifications on at
		// every launch.
		UAirship.takeOff(this);
		UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
		startService(new Intent(sContext, RennoraService.class));
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		System.gc();
	}

	/**
	 * Public Pictures/Rennora folder; the mkdirs result is ignored, so the returned folder may not
	 * exist.
	 */
	public static File getGalleryDirectory() {
		File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Rennora");
		if (!gallery.exists()) {
			gallery.mkdirs();
		}
		return gallery;
	}

	public static File getTempImageDirectory() {
		File album = null;
		// Only when external storage is mounted; otherwise album stays null.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			album = getAlbumStorageDir("RennoraTempImages");
			if (album != null) {
				// mkdirs also returns false for a folder that already exists, so null is returned
				// only if it is still missing afterwards.
				if (!album.mkdirs() && !album.exists()) {
					return null;
				}
			}
		}
		// A .nomedia file keeps the media scanner from listing temp images; an IOException is
		// printed and the folder is still returned.
		File nomedia = new File(album, ".nomedia");
		try {
			if (!nomedia.exists())
				nomedia.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return album;
	}

	/**
	 * Same checks as getTempImageDirectory but with no .nomedia file, and a failed folder becomes
	 * null instead of an early return.
	 */
	public static File getLRUCacheTempImageDirectory() {
		File album = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			album = getAlbumStorageDir("RennoraCacheImages");
			if (album != null) {
				if (!album.mkdirs() && !album.exists()) {
					album = null;
				}
			}
		}

		return album;
	}

	public static File createTempImageFile() {
		// The prefix is "tmp" plus a yyyyMMdd_HHmmss stamp and "_", and createTempFile adds a
		// unique part and ".jpg". With a null folder File.createTempFile uses the system temp
		// directory; an IOException is logged to Crashlytics and null is returned.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "tmp" + timeStamp + "_";
		File albumF = getTempImageDirectory();
		File imageF = null;
		try {
			imageF = File.createTempFile(imageFileName, ".jpg", albumF);
		} catch (IOException e) {
			Crashlytics.logException(e);
		}
		return imageF;
	}

	/**
	 * Same as createTempImageFile but with an ".mp4" suffix.
	 */
	public static File createTempVideoFile() {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "tmp" + timeStamp + "_";
		File albumF = getTempImageDirectory();
		File imageF = null;
		try {
			imageF = File.createTempFile(imageFileName, ".mp4", albumF);
		} catch (IOException e) {
			Crashlytics.logException(e);
		}
		return imageF;
	}

	private static File getAlbumStorageDir(String albumName) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
	}

	public static User getCurrentUser() {
		return sUser;
	}

	public static void setUser(User user) {
		sUser = user;
	}

	public static Context getContext() {
		return sContext;
	}

	public static RequestQueue getRequestQueue() {
		return sRequestQueue;
	}

	public static BitmapLruCache getImageCache() {
		return sImageCache;
	}

	public static ImageLoader getImageLoader() {
		return sImageLoader;
	}

	/**
	 * Private preferences file named after the package; needs onCreate to have set sContext.
	 */
	public static SharedPreferences getPreferences() {
		return sContext.getSharedPreferences(sContext.getPackageName(), Context.MODE_PRIVATE);
	}

	public static void setIsHighDpi(boolean isHighDpi) {
		sIsHighDpi = isHighDpi;
	}

	public static boolean isHighDpi() {
		return sIsHighDpi;
	}

	/**
	 * Empties the static flyer list and picks caches held by those commands.
	 */
	public static void clearCaches() {
		GetFlyerListCommand.sFlyerCache.evictAll();
		GetRennoraPicksCommand.sPickCache.evictAll();
	}

	public static void setServerStatus(ServerStatus status) {
		sServerStatus = status;
	}

	public static ServerStatus getServerStatus() {
		return sServerStatus;
	}

	public static void clearInMemoryBitmapCaches() {
		// The null check covers calls made before onCreate has built the cache.
		if (RennoraApplication.getImageCache() != null) {
			RennoraApplication.getImageCache().clearAllCached();
		}
	}

	public static DatabaseHelper getDatabaseHelper() {
		return sDatabaseHelper;
	}

	public static String getBackend() {
		// Read once and cached; the default applies only when nothing is stored, and later
		// preference writes that bypass setBackend are not seen.
		if (sBackend == null)
			sBackend = getPreferences().getString(PREF_BACKEND, "https://api.backend.example:443/");
		return sBackend;
	}

	public static void setBackend(String backend) {
		SharedPreferences prefs = getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_BACKEND, backend);
		// commit writes synchronously, and the field is updated after it, so the next getBackend
		// returns the new value without reading preferences.
		editor.commit();
		sBackend = backend;
	}

	public static String getImageSearch() {
		if (sImageSearch == null)
			sImageSearch = getPreferences().getString(PREF_IMAGE_SEARCH, "http://yboss.yahooapis.com/");
		return sImageSearch;
	}

	public static void setImageSearch(String imageSearch) {
		// Same write-then-cache order as setBackend, chained on one editor.
		getPreferences().edit().putString(PREF_IMAGE_SEARCH, imageSearch).commit();
		sImageSearch = imageSearch;
	}

	public static String getSearchSuggest() {
		if (sSearchSuggest == null)
			sSearchSuggest = getPreferences().getString(PREF_SEARCH_SUGGEST, "http://sugg.search.yahoo.com/");
		return sSearchSuggest;
	}

	public static void setSearchSuggest(String searchSuggest) {
		getPreferences().edit().putString(PREF_SEARCH_SUGGEST, searchSuggest).commit();
		sSearchSuggest = searchSuggest;
	}

	public static String getSearchBroker() {
		// Like the backend: read once, the default applies only when none was ever stored.
		if (sSearchBroker == null)
			sSearchBroker = getPreferences().getString(PREF_SEARCH_BROKER, "http://search.example:80/");
		return sSearchBroker;
	}

	public static void setSearchBroker(String searchBroker) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(PREF_SEARCH_BROKER, searchBroker);
		editor.commit();
		sSearchBroker = searchBroker;
	}

	public static void setCurrentDate(DateTime now) {
		sCurrentDate = now;
	}

	/**
	 * Returns the last value given to setCurrentDate, or null if none was set.
	 */
	public static DateTime getCurrentDate() {
		return sCurrentDate;
	}
}
