/*
 * Static helpers that pick an avatar cache directory, fetch pages and images over HTTP, cache and
 * read avatars by email, post text bodies, obtain a device location within a time limit, keep a
 * gender filter preference and pull an error message out of a response page. getIconDir must run
 * before the avatar helpers, since they build paths from AVATAR_DIR. Location comes from the
 * shared listener registered by requestLocationUpdates, raced in waitForLocation against a
 * GetLocThread network lookup. The HTTP helpers log and return null on any exception.
 */
package com.quatetra.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.quatetra.android.People;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {
	public final static String TAG = "TaouUtils";
	public final static String PREF_NAME = "taou_prefs";
	/**
	 * Milliseconds waitForLocation polls before falling back to last known fixes.
	 */
	public final static long GET_LOC_TIMEOUT = 3000;

	/**
	 * Set by getIconDir; until then avatar paths are built with a null parent.
	 */
	public static File AVATAR_DIR = null;
	/**
	 * One instance for every registration, so a single removeUpdates call stops both GPS and
	 * network updates.
	 */
	public static MyLocationListener locationListener = new MyLocationListener();

	/**
	 * Prefers the external cache when storage is mounted and the context returns one, else the
	 * internal cache, then always appends and creates an avatar subdirectory.
	 */
	public static void getIconDir(Context context) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			AVATAR_DIR = context.getExternalCacheDir();
			if (AVATAR_DIR == null) {
				AVATAR_DIR = context.getCacheDir();
			}
		} else {
			AVATAR_DIR = context.getCacheDir();
		}
		AVATAR_DIR = new File(AVATAR_DIR, "avatar");
		AVATAR_DIR.mkdirs();
		Log.d(TAG, "AVATAR_DIR:" + AVATAR_DIR.getAbsolutePath());
	}

	/**
	 * Lines are joined without separators, so newlines are dropped; an empty body gives an empty
	 * string and any exception gives null.
	 */
	public static String getURLPage(String urlString) {
		String ret = "";
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			InputStream response = urlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(response));
			String line;
			while ((line = reader.readLine())!=null) {
				ret += line;
			}
			reader.close();
		} catch(Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			return null;
		} finally {
			if (urlConnection!=null)
				urlConnection.disconnect();
		}
		return ret;
	}

	/**
	 * Streams the body into f in 1 KB chunks only on HTTP 200, returning null for other statuses;
	 * on an exception a partial file is deleted so a later exists check does not treat it as
	 * cached.
	 */
	public static File getImage(File f, String image_url) {
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(image_url);
			urlConnection = (HttpURLConnection) url.openConnection();
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try (InputStream response = urlConnection.getInputStream();
						FileOutputStream out = new FileOutputStream(f)) {
					byte[] buffer = new byte[1024];
					int real;
					while ((real=response.read(buffer)) != -1) {
						out.write(buffer, 0, real);
					}
				}
			} else {
				f = null;
			}
		} catch(Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			if (f.exists()) {
				f.delete();
			}
			f = null;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return f;
	}

	public static void getAvatarFromURL(People p, File f) {
		if (p!=null && !TextUtils.isEmpty(p.avatar)) {
			getImage(f, p.avatar);
		}
	}

	/**
	 * Downloads only when the file is absent, so an existing file is never refreshed.
	 */
	public static void preLoadAvatar(People p) {
		File f = avatarFile(p.email);
		if (f != null && !f.exists()) {
			getAvatarFromURL(p, f);
		}
	}

	/**
	 * Canonical paths are compared so a name with ".." or separators that resolves outside the
	 * avatar directory gives null; appending the separator stops a sibling such as avatarX from
	 * matching the avatar prefix, and with no directory set the current directory is the base.
	 */
	private static File avatarFile(String name) {
		File f = new File(AVATAR_DIR, name);
		try {
			File base = AVATAR_DIR != null ? AVATAR_DIR : new File("");
			String basePath = base.getCanonicalPath();
			if (!f.getCanonicalPath().startsWith(basePath + File.separator)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return f;
	}

	/**
	 * Reads the cached file into an array sized by its length; null when the name is rejected, the
	 * file is absent or the read throws.
	 */
	public static byte[] getLocalAvatar(String id) {
		File f = avatarFile(id);
		byte[] bytes;
		if (f == null || !f.exists()) {
			bytes = null;
		} else {
			try (FileInputStream fis = new FileInputStream(f)) {
				bytes = new byte[(int)f.length()];
				fis.read(bytes);
			} catch (IOException e) {
				Log.e(TAG, Log.getStackTraceString(e));
				bytes = null;
			}
		}
		return bytes;
	}

	/**
	 * The path is resolved before preLoadAvatar may download into it, then the same file is read,
	 * so a failed download gives null.
	 */
	public static byte[] getAvatar(People p) {
		File f = avatarFile(p.email);
		preLoadAvatar(p);
		byte[] bytes;
		if (f == null || !f.exists()) {
			bytes = null;
		} else {
			try (FileInputStream fis = new FileInputStream(f)) {
				bytes = new byte[(int)f.length()];
				fis.read(bytes);
			} catch (IOException e) {
				Log.e(TAG, Log.getStackTraceString(e));
				bytes = null;
			}
		}
		return bytes;
	}

	/**
	 * Sends post as the body; reading the response message completes the request, and its code is
	 * logged for every reply. The body is joined as in getURLPage.
	 */
	public static String doURLPost(String urlString, String post) {
		String ret = "";
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "text/plain; charset=ISO-8859-1");
			urlConnection.setRequestProperty("User-Agent", "Galaxy Nexus_4.0.4_weibo_3.0.5_android");
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(post);
			out.close();
			String rm = urlConnection.getResponseMessage();
			if (rm!=null)
				Log.e(TAG, "Response:"+rm+" code:"+urlConnection.getResponseCode());
			InputStream response = urlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(response));
			String line;
			while ((line = reader.readLine())!=null) {
				ret += line;
			}
			reader.close();
		} catch(Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			return null;
		} finally {
			if (urlConnection!=null)
				urlConnection.disconnect();
		}
		return ret;
	}

	/**
	 * Registers the shared listener with zero minimum time and distance for each enabled provider,
	 * skipping disabled ones.
	 */
	public static void requestLocationUpdates(Context context, LocationManager locationManager) {
		boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if(gps_enabled)
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		if(network_enabled)
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
	}

	/**
	 * Every 100 ms the listener's fix is checked first, then the lookup thread's; the first
	 * non-null one stops updates and is returned. After the timeout the last known GPS fix, then
	 * the network fix, is returned, which may be null.
	 */
	public static Location waitForLocation(Context context, LocationManager locationManager) {
		GetLocThread gThread = new GetLocThread(context);
		gThread.start();

		long deadline = System.currentTimeMillis() + GET_LOC_TIMEOUT;
		while(System.currentTimeMillis() < deadline) {
			Location location = locationListener.location;
			if (location == null) {
				location = gThread.location;
			}
			if (location!=null) {
				locationManager.removeUpdates(locationListener);
				return location;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		locationManager.removeUpdates(locationListener);
		Location lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (lastKnown==null) {
			lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return lastKnown;
	}

	public static void setFilterGender(Context context, String gender) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putString("FilterGender", gender);
		// commit writes synchronously before returning.
		e.commit();
	}

	public static String getFilterGender(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// "A" is returned when no filter was ever stored.
		return prefs.getString("FilterGender", "A");
	}

	/**
	 * Expects the quoted key, a colon and a space before the quoted value: in {"error_msg": "bad
	 * id"} the key starts at 2, so 2 + 13 = 15 lands on b, and cutting at the next quote gives bad
	 * id. An absent key or one at index 0 gives null.
	 */
	public static String parseErrorMsg(String page) {
		String result = null;
		if (page!=null) {
			int pos = page.indexOf("error_msg");
			if (pos > 0) {
				result = page.substring(pos + 13);
				pos = result.indexOf('"');
				if (pos > 0) {
					result = result.substring(0, pos);
				}
			}
		}
		return result;
	}
}
