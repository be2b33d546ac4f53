/*
 * Starts MsgSyncService whenever a broadcast arrives, but only when "USER_LOGOUT" in the
 * "msgSyncCenter" preferences is stored as false; a missing flag counts as logged out and nothing
 * starts.
 */
package com.selvono.msgsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class KeepServiceAliveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp=context.getSharedPreferences("msgSyncCenter",Context.MODE_PRIVATE);
		boolean isOutLogin=sp.getBoolean("USER_LOGOUT", true);
		if (isOutLogin)return;
		
		Intent rt=new Intent(context,MsgSyncService.class);
		context.startService(rt);
	}

}
