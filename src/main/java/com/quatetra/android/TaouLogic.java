/*
 * Turns a server JSON reply into People objects and caches adapter contents on private app
 * storage. getPeopleList parses the "users" array. saveList serializes up to a page of adapter
 * items to a file named from Global.UIDs and the list type, and loadList reads that file back into
 * an adapter. Both file methods log failures and never throw.
 */
package com.quatetra.android;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaouLogic {
	public static final String TAG = "TaouLogic";
	/**
	 * Returns null when the reply cannot be parsed or has no "users" array. Because the list is
	 * created before the loop, a bad entry partway through returns the entries parsed before it.
	 */
	public static ArrayList<People> getPeopleList(String json) {
		ArrayList<People> peopleList = null;
		try {
			JSONObject obj = new JSONObject(json);
			JSONArray array = obj.getJSONArray("users");
			peopleList = new ArrayList<People>(array.length());
			for (int i = 0; i < array.length(); i ++) {
				JSONObject u = array.getJSONObject(i);
				People p = People.extractFromJSON(u);
				peopleList.add(p);
			}
		} catch (JSONException e) {
			// A reply holding an error message is logged as-is, which shows the server's text
			// instead of a parse stack trace.
			if (json.contains("error_msg"))
				Log.e(TAG, json);
			else
				Log.e(TAG, Log.getStackTraceString(e));
		}
		return peopleList;
	}
	
	public static void saveList(Context c, int type, PeopleAdapter pa, boolean deleteOnly) {
		FileOutputStream fos = null;
		// With a null adapter and deleteOnly set, an empty list is written, which overwrites any
		// earlier cache for this type.
		if (pa != null || deleteOnly) {
			try {
				// '|' in the id list is replaced with '_' to build the file name, so each id list
				// and type gets its own file, for example "<ids>_list_2".
				fos = c.openFileOutput(Global.UIDs.replace('|', '_') + "_list_" + type, Context.MODE_PRIVATE);
				ArrayList<People> peopleList = new ArrayList<People>();
				if (pa != null)
					for (int i = 0; i < MainActivity.PAGE_SIZE && i < pa.getCount(); i ++) {
						People p = pa.getItem(i);
						peopleList.add(p);
					}
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(peopleList);
				os.close();
			} catch (IOException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
	
					}
				}
			}
		}
	}
	/**
	 * Appends the cached items to whatever the adapter already holds. A missing file, a bad stream
	 * or a class mismatch is logged, and the adapter keeps any items added before the error.
	 */
	public static void loadList(Context c, int type, PeopleAdapter pa) {
		FileInputStream fis = null;
		try {
			fis = c.openFileInput(Global.UIDs.replace('|', '_') + "_list_" + type);
			ObjectInputStream ois = new ObjectInputStream(fis);
			@SuppressWarnings("unchecked")
			ArrayList<People> peopleList = (ArrayList<People>) ois.readObject();
			for (People p : peopleList) {
				pa.add(p);
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {

				}
		}
	}
}
