/*
 * A Cordova plugin that calls login and logout on the MsgSyncCenter singleton and reports a stored
 * message status. execute first records the activity and the current callback, then dispatches the
 * action. login saves the user id and password to the private "system_set" preferences before
 * calling MsgSyncCenter. login and logout both answer later from a listener, while getstatus
 * answers at once. set and get use the same preferences file, so a value written by set is what
 * get returns.
 */
package com.renvovia.plugins.fotileservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.selvono.msgsync.MsgSyncCenter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Xmpp extends CordovaPlugin{
	/**
	 * Replaced on every execute call; login and logout copy it into a local, so each listener
	 * answers the call that started its request even if another call arrives first.
	 */
	private CallbackContext callbackContext;
	/**
	 * Set at the start of each execute; get and the login toasts read it, so they need execute to
	 * have run.
	 */
	private Context gctx = null;
	private static final String LOG_TAG = "Xmpp";
	private static final String SysSet = "system_set";
	private static final String USER="userid";
	private static final String PWD="pwd";
	private MsgSyncCenter center;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// login and logout keep their own callback for the asynchronous reply.
		this.callbackContext = callbackContext;
		gctx = this.cordova.getActivity();
		PluginResult mPlugin = null;
		boolean result = true;
		try {
			if(action.equals("login")){
				login(args.getString(0),args.getString(1));
				mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
				mPlugin.setKeepCallback(true);
				this.callbackContext.sendPluginResult(mPlugin);
			}else if(action.equals("logout")){
				logout();
				mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
				mPlugin.setKeepCallback(true);
				this.callbackContext.sendPluginResult(mPlugin);
			}else if(action.equals("getstatus")){
				// Read and then reset to "0", so a stored status is returned once and an immediate
				// second call gets "0"; a missing key yields "" from get.
				String m_statu = get("msgstatus");
				set("msgstatus","0");
				this.callbackContext.success(m_statu);
			}else{
				result = false;
			}
		} catch (JSONException e) {
			mPlugin = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			this.callbackContext.sendPluginResult(mPlugin);
		}
		return result;
	}
	
	private void login(String user,String pwd){
		set(USER,user);
		set(PWD,pwd);
		center = MsgSyncCenter.getInstance(gctx);
		final CallbackContext cb = callbackContext;
		center.login("/x_mchl/mchl/login", user, pwd, new MsgSyncCenter.RequstListener(){
			@Override
			public void success(JSONObject obj) {
				Toast.makeText(gctx,"login success",Toast.LENGTH_SHORT).show();
				cb.success();
			}
			@Override
			public void faild(JSONObject obj) {
				Toast.makeText(gctx,"login faild",Toast.LENGTH_SHORT).show();
				cb.error("");
			}
		});
	}
	
	private void logout(){
		center = MsgSyncCenter.getInstance(gctx);
		final CallbackContext cb = callbackContext;
		center.logout("/x_mchl/mchl/logout", new MsgSyncCenter.RequstListener(){
			@Override
			public void success(JSONObject obj) {
				cb.success();
			}
			@Override
			public void faild(JSONObject obj) {
				cb.error("");
			}
		});
	}

	private void set(String key,String value){
		PutSystemSetting(this.cordova.getActivity(),key, value);
	}
	private String get(String key){
		SharedPreferences appPrefs = gctx.getSharedPreferences(SysSet, Context.MODE_PRIVATE);
		return appPrefs.getString(key, "");
	}
	/**
	 * Writes synchronously with commit and returns false only when an exception is thrown.
	 */
	public static boolean PutSystemSetting(Context gcontext,String key,String value){
		boolean retn = true;
		try{
	        SharedPreferences appPrefs = gcontext.getSharedPreferences(SysSet, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = appPrefs.edit();
	        editor.putString(key, value);
	        editor.commit();
		}catch(Exception ex){
			retn = false;
			ex.printStackTrace();
		}
		return retn;
	}
}
