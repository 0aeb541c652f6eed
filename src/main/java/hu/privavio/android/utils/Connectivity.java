/*
 * Static checks on the currently active network, read fresh on each call from the
 * ConnectivityManager of AppRoot's context. isConnected accepts any connected network;
 * isConnectedFast also requires its type to be Wi-Fi or Ethernet.
 */
package hu.privavio.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import hu.privavio.android.AppRoot;

/**
 * Network state of the active connection, read through the application context.
 */
public class Connectivity {

	public static boolean isConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		// No active network, meaning null, counts as not connected.
		return info != null && info.isConnected();
	}

	/**
	 * Fast means a connected Wi-Fi or Ethernet network; a mobile network is not.
	 */
	public static boolean isConnectedFast() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected()
				&& (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
	}

	private static NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) AppRoot.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Nothing is cached, so each call reflects the network state at that moment.
		return cm.getActiveNetworkInfo();
	}
}
