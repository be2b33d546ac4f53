/*
 * Writes the XMPP settings and the USER_LOGOUT flag into the same "msgSyncCenter" preferences that
 * MsgSyncService reads, and starts or stops that service. The service reads host, port and
 * credentials in onCreate, so initConfig must come before startService for new values to take
 * effect.
 */
package com.selvono.msgsync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class ServiceManager {
	private SharedPreferences sp;// 同步服务配置
	private Context ct;
	
	/**
	 * 初始化sharedPreferences
	 * @param context
	 */
	public ServiceManager(Context context){
		ct = context;
		sp = context.getSharedPreferences("msgSyncCenter",
				Context.MODE_PRIVATE);
	}
	
	/**
	 * 初始化服务配置参数，组装SharedPreferences
	 * @param username
	 * @param password
	 * @param host
	 * @param port
	 */
	public void initConfig(String username,String password,String host,int port){
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("XMPP_HOST", host);
		editor.putInt("XMPP_PORT", port);
		editor.putString("XMPP_USERNAME", username);
		editor.putString("XMPP_PASSWORD", password);
		editor.commit();
	}
	
	/**
	 * 开启消息同步服务
	 */
	public void startService(){
		// Stopping first forces a fresh onCreate, so init rereads the settings; the false flag is
		// committed before the start so onCreate sees it.
		stopService();
		sp.edit().putBoolean("USER_LOGOUT", false).commit();
		Thread serviceThread = new Thread(new Runnable() {
			public void run() {
				ct.startService(new Intent(ct, MsgSyncService.class));
			}
		});
		serviceThread.start();
	}
	
	/**
	 * 结束消息同步服务
	 */
	public void stopService(){
		// The flag is committed before stopping, so a later onCreate or onStart of the service
		// does not connect.
		sp.edit().putBoolean("USER_LOGOUT", true).commit();
		ct.stopService(new Intent(ct, MsgSyncService.class));
	}
}
