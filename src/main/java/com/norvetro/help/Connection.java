/*
 * Reports whether any network of type WIFI or MOBILE is connected, scanning every entry from
 * getAllNetworkInfo; connected networks of other types count as no connection.
 */
package com.norvetro.help;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connection {
	public static boolean NetworkConnection(Context activity) {
		boolean wifi = false;
		boolean mobile = false;
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        // Type names are compared ignoring case, and a later disconnected entry never clears a
        // flag that an earlier entry set.
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                	wifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                	mobile = true;
        }
        
        if(wifi || mobile) {
        	return true;
        } else return false;
	}
	
}
