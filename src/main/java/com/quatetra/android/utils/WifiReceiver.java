/*
 * Replaces a static list with the latest Wi-Fi scan results on each broadcast, holding the class
 * lock that GetLocThread takes while reading it.
 */
package com.quatetra.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiReceiver extends BroadcastReceiver {

	public static List<ScanResult> results = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		synchronized(WifiReceiver.class) {
			results = wifi.getScanResults();
		}
	}
}
