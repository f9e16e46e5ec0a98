/*
 * Watches connectivity change broadcasts so the chat service can be told when the device is back
 * online. setEnabled registers a fresh receiver. The first non-sticky broadcast that finds a Wi-Fi
 * or mobile connection disables the receiver and starts ChatService with
 * ACTION_CONNECTED_TO_INTERNET, so the receiver acts once and then removes itself.
 * getConnectivityStatus is also public for callers that only need the current state.
 */
package be.syvirex.m;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import be.syvirex.m.services.chat.ChatService;

import nl.brisabex.android.MpApplication;

public class TwhConnectivityChangeReceiver extends BroadcastReceiver {

	public static final String ACTION_CONNECTED_TO_INTERNET = "action_connected_to_internet";
	private final static IntentFilter CONNECTIVITY_CHANGE_FILTER = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

	/**
	 * Connection types
	 */
	public static int TYPE_WIFI = 1;

	public static int TYPE_MOBILE = 2;

	public static int TYPE_NOT_CONNECTED = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Registering for this sticky action delivers the last broadcast at once. Skipping that
		// one means only changes after registration lead to a start.
		if (!isInitialStickyBroadcast()) {
			int status = getConnectivityStatus(context.getApplicationContext());
			boolean connected = status != TYPE_NOT_CONNECTED;
			Logger.i("TWH", "Connectivity changed: " + (connected ? "connected" : "disconnected"));
			if (connected) {
				// Disabling before starting the service keeps later broadcasts from starting it
				// again.
				setEnabled(context,false);
				Intent startServiceIntent = new Intent(context.getApplicationContext(), ChatService.class);
				startServiceIntent.setAction(ACTION_CONNECTED_TO_INTERNET);
				context.getApplicationContext().startService(startServiceIntent);
			}
		}
	}

	public static boolean isConnectedToInternet(Context context) {
		return getConnectivityStatus(context) != TYPE_NOT_CONNECTED;
	}

	/**
	 * Returns the connection type of the active network.
	 * 
	 * @param context
	 * @return one of TYPE_WIFI, TYPE_MOBILE or TYPE_NOT_CONNECTED
	 */
	public static int getConnectivityStatus(Context context) {
		// 0 is the same value as TYPE_NOT_CONNECTED.
		int result = 0;
		final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Assume a mobile connection when the connectivity service is unavailable.
		if (null == conMgr) {
			result = TYPE_MOBILE;
		} else {
			NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnected()) {
				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
					result = TYPE_WIFI;
				} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
					result = TYPE_MOBILE;
				} else {
					// A connected network of any other type, such as Ethernet, counts as not
					// connected.
					result = TYPE_NOT_CONNECTED;
				}
			} else {
				result = TYPE_NOT_CONNECTED;
			}
		}
		return result;
	}

	public static void setEnabled(Context context, boolean enable) {
		Logger.i("TWH", "Connectivity listener is set to " + (enable ? "enabled" : "disabled"));
		if (enable) {
			context.registerReceiver(new TwhConnectivityChangeReceiver(), CONNECTIVITY_CHANGE_FILTER);
		} else {
			tryUnregisterReceiver(context);
		}
	}

	private static void tryUnregisterReceiver(Context context) {
		try {
			// Passes a new instance, which equals below makes equal to the registered one.
			context.unregisterReceiver(new TwhConnectivityChangeReceiver());
		} catch (IllegalArgumentException e) {
			MpApplication.getCrashlytics().logException(e);
			Logger.e("TWH", "", e);
			// ignore this exception, it means receiver is already unregistered
		}
	}

	/**
	 * Any two instances of this exact class are equal and share one hash code, so a receiver made
	 * for unregistering matches the one made when registering.
	 */
	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass().equals(this.getClass());
	}

	@Override
	public int hashCode() {
		return this.getClass().hashCode();
	}
}
