/*
 * Reports whether the device's default network is currently in the connected state.
 */
package gr.welrelin.imh;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {
	public static boolean isConnected(Context ctx) {
		ConnectivityManager manager  = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = manager.getActiveNetworkInfo();
		// No default network yields null. States such as CONNECTING also count as not connected.
		if (info == null)
			return false;
		
		if(info.getState() == NetworkInfo.State.CONNECTED)
			return true;
		
		return false;
	}
}
