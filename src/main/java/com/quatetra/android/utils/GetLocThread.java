/*
 * Builds a JSON request describing visible Wi-Fi access points and the serving and neighbouring
 * cell towers, posts it to a remote location service on its own thread, and publishes the parsed
 * position in the location field. The constructor fills the fixed header fields and the country
 * and network codes from the operator string. run then waits a second for a Wi-Fi scan, adds Wi-Fi
 * and cell entries to the shared holder object, and posts it. Wi-Fi data comes from the static
 * list kept by WifiReceiver, read under the same class lock. Callers poll location, which stays
 * null on any failure.
 */
package com.quatetra.android.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class GetLocThread extends Thread {

	public final static String TAG = "GetLocThread";
	/**
	 * Written once by run and read by another thread without a lock, so volatile makes the
	 * finished Location visible there; null means no result yet or none at all.
	 */
	public volatile Location location = null;

	TelephonyManager tm;
	WifiManager wifi;

	/**
	 * Request body shared by the constructor, getWifiIds and getCellIds; each adds its own keys,
	 * and run serialises the whole object.
	 */
	JSONObject holder = new JSONObject();

	int mcc;
	int mnc;

	/**
	 * Set when no operator code or no scan list is available; run skips the network call only when
	 * both are set.
	 */
	boolean no_phone = false;
	boolean no_wifi = false;

	public GetLocThread(Context context) {
		tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		try {
			holder.put("version", "1.1.0");
			holder.put("host", "maps.google.com");
			String networkOperator = tm.getNetworkOperator();
			// The first three characters are read as the country code and the next two as the
			// network code, so "310260" gives mcc 310 and mnc 26.
			if (networkOperator!=null && networkOperator.length()>=3 && !networkOperator.startsWith("null")) {
				mcc = Integer.parseInt(networkOperator.substring(0, 3));
				if (networkOperator.length()>=5) {
					mnc = Integer.parseInt(networkOperator.substring(3, 5));
				} else {
					// A three or four character operator string leaves mnc holding the network
					// type value instead.
					mnc = tm.getNetworkType();
				}
			} else {
				no_phone = true;
			}
		} catch(JSONException e) {
		}
	}

	@Override
	public void run() {
		// Scan results arrive asynchronously through WifiReceiver rather than from this call, so
		// the pause below is what lets them be stored before getWifiIds reads them.
		if (wifi.isWifiEnabled())
			wifi.startScan();
		// give the wifi scan time to deliver results
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		getWifiIds();
		getCellIds();

		// With neither source the holder has only header fields, so no request is sent and
		// location stays null.
		if (no_phone && no_wifi) {
			return;
		}
		String json = holder.toString();
		Log.d(TAG, "Query Google Loc:" + json);
		String result = Utils.doURLPost("http://www.google.com/loc/json", json);
		Log.d(TAG, "Google Loc result:" + result);
		// The contains check avoids parsing replies with no position; any JSON error below leaves
		// location null, and accuracy goes through toString so numeric and string forms both
		// parse.
		if (result != null && result.contains("location")) {
			try {
				JSONObject data = (JSONObject)(new JSONObject(result)).get("location");
				Location loc = new Location(LocationManager.NETWORK_PROVIDER);
				loc.setLatitude(data.getDouble("latitude"));
				loc.setLongitude(data.getDouble("longitude"));
				loc.setAccuracy(Float.parseFloat( (data.get("accuracy").toString())));
				// Assigned only after all three fields are set, so a poller never sees a
				// half-filled Location.
				location = loc;
			} catch(JSONException e) {
			}
		} 
	}

	/**
	 * Adds the radio type, home codes and a cell_towers array made of the serving cell plus each
	 * neighbour; the CDMA branch is taken only for the three listed network types, every other
	 * type is treated as GSM.
	 */
	private void getCellIds() {
		if (no_phone || tm==null)
			return;
		int type = tm.getNetworkType();
		if ((type == TelephonyManager.NETWORK_TYPE_CDMA) || (type == TelephonyManager.NETWORK_TYPE_1xRTT)
				|| (type == TelephonyManager.NETWORK_TYPE_EVDO_A)) {
			CdmaCellLocation l = (CdmaCellLocation) tm.getCellLocation();
			// Any exception in this block ends it quietly; keys already put stay in the holder and
			// cell_towers is left out.
			try {
				holder.put("radio_type", "cdma");
				holder.put("home_mobile_country_code", mcc);
				holder.put("home_mobile_network_code", mnc);
				// The home codes are written before mnc is replaced, so home_mobile_network_code
				// keeps the operator value while the tower entries use the system id, and the
				// field keeps the system id afterwards.
				mnc = l.getSystemId();

				JSONArray array = new JSONArray();
				JSONObject data = new JSONObject();
				data.put("cell_id", l.getBaseStationId());
				data.put("location_area_code", l.getNetworkId());
				data.put("mobile_country_code", mcc);
				data.put("mobile_network_code", mnc);
				array.put(data);

				List<NeighboringCellInfo> info = tm.getNeighboringCellInfo();
				if (info != null)
				for (NeighboringCellInfo c : info) {
					data = new JSONObject();
					data.put("cell_id", c.getCid());
					// Neighbours reuse the serving cell's network id as their area code, and
					// mobile_network_code holds each neighbour's network type value.
					data.put("location_area_code", l.getNetworkId());
					data.put("mobile_country_code", mcc);
					data.put("mobile_network_code", c.getNetworkType());
					array.put(data);
				}
				holder.put("cell_towers", array);
			} catch(Exception e) {
			}
		} else {
			GsmCellLocation l = (GsmCellLocation) tm.getCellLocation();
			try {
				holder.put("radio_type", "gsm");
				holder.put("home_mobile_country_code", mcc);
				holder.put("home_mobile_network_code", mnc);
				JSONArray array = new JSONArray();
				// A null GSM location yields no serving-cell entry, but neighbours are still
				// added.
				if (l!=null) {
					JSONObject data = new JSONObject();
					data.put("cell_id", l.getCid());
					data.put("location_area_code", l.getLac());
					data.put("mobile_country_code", mcc);
					data.put("mobile_network_code", mnc);
					array.put(data);
				}
				List<NeighboringCellInfo> info = tm.getNeighboringCellInfo();
				if (info != null)
				for (NeighboringCellInfo c : info) {
					JSONObject data = new JSONObject();
					data.put("cell_id", c.getCid());
					data.put("location_area_code", c.getLac());
					data.put("mobile_country_code", mcc);
					data.put("mobile_network_code", c.getNetworkType());
					array.put(data);
				}
				holder.put("cell_towers", array);
			} catch(Exception e) {
			}
		}
	}

	private void getWifiIds() {
		// The list the receiver last stored; null means no scan result has arrived in this
		// process, which marks Wi-Fi as unavailable.
		List<ScanResult> wifiList = WifiReceiver.results;
		if (wifiList==null) {
			no_wifi = true;
			return;
		}
		JSONArray array = new JSONArray();
		try {
			// Same monitor the receiver holds when replacing the list.
			synchronized(WifiReceiver.class) {
				for (ScanResult result : wifiList) {
					JSONObject info = new JSONObject();
					info.put("mac_address", result.BSSID);
					info.put("ssid", result.SSID);
					array.put(info);
				}
			}
		} catch (JSONException e) {
			// A failure while building entries leaves wifi_towers out of the request entirely.
			return;
		}
		try {
			holder.put("wifi_towers", array);
		} catch(JSONException e) {
		}
	}

}
