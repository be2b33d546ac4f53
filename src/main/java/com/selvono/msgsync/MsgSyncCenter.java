/*
 * Singleton that holds HTTP and XMPP connection settings, persisted in the "msgSyncCenter"
 * preferences, and runs the app's server traffic through them. request posts or gets with the
 * stored token and user as headers, retrying on exceptions; requstInBackground runs it on an
 * AsyncTask and sorts replies into success or failure by errorCode. startGetMsg pulls message
 * batches in a loop, drops ones PushMsgDao already holds, saves the rest and hands them to a
 * callback. login and logout store or clear the token and start or stop ServiceManager.
 * getInstance must come first, and initConfig must run before relative URLs resolve to a host.
 */
package com.selvono.msgsync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgSyncCenter {
	
	private String httpHost;
	private String httpUser;
	private String httpToken;
	
	private String xmppHost;
	private int xmppPort;
	private String xmppUser;
	private String xmppPwd;
	
	private Context ct;
	private SharedPreferences sp;
	
	private static final String TAG="MsgSyncCenter";
	
	private static MsgSyncCenter self;
	/**
	 * Not synchronized; only the Context passed on the first call is kept, and later arguments are
	 * ignored.
	 */
	public static MsgSyncCenter getInstance(Context ct)
	{
		if(self==null)
		{
			self=new MsgSyncCenter();
			self.ct=ct;
			self.init();
		}
		return self;
	}
	
	private void init()
	{
		// Fields are loaded from preferences; an empty store gives empty strings and port 5222.
		sp=ct.getSharedPreferences("msgSyncCenter", Context.MODE_PRIVATE);
		httpHost=sp.getString("httpHost", "");
		httpUser=sp.getString("httpUser", "");
		httpToken=sp.getString("httpToken", "");
		xmppHost=sp.getString("xmppHost", "");
		xmppPort=sp.getInt("xmppPort", 5222);
		xmppUser=sp.getString("xmppUser", "");
		xmppPwd=sp.getString("xmppPwd", "111111");
		
		// new Handler() binds to the looper of the thread that first calls getInstance; getMsg
		// posts callbacks through it.
		hMainThread=new Handler();
	}
	
	/**
	 * 配置消息同步中心信息
	 * @param httpHost
	 * @param xmppHost
	 * @param xmppPort
	 * @param xmppUser
	 * @param xmppPwd
	 */
	public void initConfig(String httpHost,String xmppHost,int xmppPort,String xmppUser,String xmppPwd)
	{
		if(!httpHost.startsWith("http://") && !httpHost.startsWith("https://")) httpHost="http://"+httpHost;
		this.httpHost=httpHost;
		
		this.xmppHost=xmppHost;
		this.xmppPort=xmppPort;
		this.xmppUser=xmppUser;
		this.xmppPwd=xmppPwd;
		
		SharedPreferences.Editor et=sp.edit();
		et.putString("httpHost", httpHost);
		// Stores the current httpUser unchanged; the token is not written here.
		et.putString("httpUser", httpUser);
		
		et.putString("xmppHost", xmppHost);
		et.putInt("xmppPort", xmppPort);
		et.putString("xmppUser", xmppUser);
		et.putString("xmppPwd", xmppPwd);
		
		et.commit();
	}
	
	public interface GetMsgCallback
	{
		public void newMsg(JSONArray msgs);
	}
	
	private Handler hMainThread;
	
	/**
	 * 添加一个来消息的广播，即收到消息后广播一条信息
	 * @param action
	 */
	public void addMsgCallback(final String action)
	{
		// Stores the broadcast action that handlePushMsg uses; an empty or never-set action
		// disables that broadcast.
		sp.edit().putString("msgCallback", action).commit();
	}
	
	private JSONObject buildFailJson(int e,String m)
	{
		JSONObject r=new JSONObject();
		try {
			r.put("errorCode", e);
			r.put("msg", m);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return r;
	}
	private JSONObject buildFailJson(String m)
	{
		return buildFailJson(1001,m);
	}
	/**
	 * 异步发送请求-json
	 * @param url
	 * @param json
	 * @param l
	 */
	public AsyncTask requstInBackground(final String url,final JSONObject json,final RequstListener l)
	{
		return requstInBackground(url, json, 3, l);
	}
	/**
	 * Each call makes a new cached thread pool, so tasks never wait for one another. In
	 * onPostExecute, a null result becomes errorCode -1, errorCode 0 counts as success, and a
	 * missing errorCode reads as 500 and fails.
	 */
	@SuppressLint("NewApi")
	public AsyncTask requstInBackground(final String url,final JSONObject json,final int tryTimes,final RequstListener l)
	{
		
		AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				return requst(url, json,tryTimes);
			}
			
			@Override
			protected void onPostExecute(JSONObject result) {
				if(l!=null)
				{
					if(result==null) l.faild(buildFailJson(-1, "network exception"));
					else if(result.optInt("errorCode",500)==0) l.success(result);
					else l.faild(result);
				}
			}
			
			@Override
			protected void onCancelled() {
				// A cancelled task reports errorCode 1001 with msg "cancel".
				if(l!=null)l.faild(buildFailJson("cancel"));
			}
		};
		
		task.executeOnExecutor(Executors.newCachedThreadPool());
		return task;
	}
	
	/**
	 * 同步发送请求-json 
	 * @param url
	 * @param json
	 */
	public JSONObject requst(final String url,final JSONObject json)
	{
		return requst(url, json, 3);
	}
	
	public JSONObject requst(final String url,final JSONObject json,final int tryTimes)
	{
		// Always POST with the JSON text as body and no form parameters.
		return request(url, Http.HTTP_TYPE.post, null, json.toString(), null,tryTimes);
	}
	
	@SuppressLint("NewApi")
	public JSONObject request(final String url,final Http.HTTP_TYPE t,final Map<String, String> header,final String json,final Map<String, String> param)
	{
		return request(url, t, header, json, param, 3);
	}
	
	public JSONObject request(String url,final Http.HTTP_TYPE t,Map<String, String> header,final String json,final Map<String, String> param,final int tryTimes)
	{
		// Only a null host is caught here; a host loaded as "" from preferences passes and yields
		// a relative URL.
		if(httpHost==null || url==null || "".equals(url)) return buildFailJson("null host");
		
		// A tryTimes of -1 means no limit; 0 skips the loop and returns null at once.
		int maxTryTime=tryTimes==-1?Integer.MAX_VALUE:tryTimes;
		int tryTime=0;
		int timeout=10;
		while(tryTime<maxTryTime)
		{
			try {
				// Waits before every attempt. Each exception adds 100 ms, capped at 3000, so with
				// three tries the waits are 10, 110 and 210 ms before null is returned.
				Thread.sleep(timeout);
				// Paths get the host prepended; url is reassigned, so retries do not prefix it
				// twice.
				if (!url.startsWith("http://"))url=httpHost+url;
				if(header==null) header=new HashMap<String, String>();
				
				// The caller's header map, if given, gains these two entries.
				header.put("X-xSimple-AuthToken", httpToken);
				header.put("X-xSimple-LoginName", httpUser);
				HttpResponse hr=null;
				
				if(t==Http.HTTP_TYPE.post)
				{
					HttpPost hpost=new HttpPost(url);
					for(Map.Entry<String, String> e:header.entrySet())
					{
						hpost.addHeader(e.getKey(), e.getValue());
					}
					
					// A non-empty JSON body takes precedence; form parameters are sent only when
					// json is null or empty.
					if(json!=null && !"".equals(json)){
						StringEntity se=new StringEntity(json, "UTF-8");
						hpost.setEntity(se);
					}else if(param!=null)
					{
						List<NameValuePair> l=new ArrayList<NameValuePair>();
						for(Map.Entry<String, String> e:param.entrySet())
						{
							NameValuePair n=new BasicNameValuePair(e.getKey(),e.getValue());
							l.add(n);
						}
						UrlEncodedFormEntity ef=new UrlEncodedFormEntity(l,"UTF-8");
						hpost.setEntity(ef);
					}
					hr=Http.getHttpClient().execute(hpost);
				}else
				{
					HttpGet hget=new HttpGet(url);
					for(Map.Entry<String, String> e:header.entrySet())
					{
						hget.addHeader(e.getKey(), e.getValue());
					}
					hr=Http.getHttpClient().execute(hget);
				}
				
				int sCode=hr.getStatusLine().getStatusCode();
				
				// header values, body and response may carry credentials, so only their shape is logged
				Log.d(TAG, (t==Http.HTTP_TYPE.post?"post":"get")+">>>url:"+url+",header:"+header.keySet()+",param:"+(param==null?null:param.keySet()));
				Log.d(TAG, "<<<"+sCode);
				
				// Only exceptions are retried; a non-200 reply returns at once with errorCode set
				// to minus the status, e.g. 404 gives -404.
				if(sCode==HttpStatus.SC_OK)
				{
					String result=EntityUtils.toString(hr.getEntity(),"UTF-8");
					Log.d(TAG, "<<<length:"+result.length());
					return new JSONObject(result);
				}
				EntityUtils.consume(hr.getEntity());
				// The body is consumed so the connection can be reused.
				return buildFailJson(-sCode,"network exception");
			} catch (Exception e) {
				timeout+=100;
				if(timeout>3000) timeout=3000;
				tryTime++;
			}
		}
		Log.e(TAG, "err");
		// null means every attempt threw; requstInBackground and getMsg treat it as a network
		// failure.
		return null;
	}
	
	/**
	 * 主动获取新消息数据
	 */
	public void startGetMsg(final GetMsgCallback cb)
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs batches one after another until getMsg returns false.
				while(getMsg(cb))
				{}
			}
		}).start();
	}
	
	/**
	 * 通过http请求从服务端获取新消息
	 * @param cb
	 */
	private synchronized boolean getMsg(final GetMsgCallback cb){
		try {
			
			JSONObject j=new JSONObject();
			j.put("count",10);
			final JSONObject result=requst("/jsse/mchl/getMsgs",j);
			
			// A null result or an empty "data" array ends the loop without calling cb.
			if(result==null) return false;
			
			final JSONArray dataOrg=result.optJSONArray("data");
			if(dataOrg==null || dataOrg.length()==0) return false;
			
			final JSONArray data=new JSONArray();
			PushMsgDao dao=new PushMsgDao(ct);
			for(int i=0;i<dataOrg.length();i++)
			{
				try{
					JSONObject msg=dataOrg.getJSONObject(i);
					String id=msg.optString("msgID", "");
					// A message already saved for this user is skipped, so repeated batches do not
					// notify twice.
					if(dao.exist(id, httpUser)) continue;
					
					String sender=msg.optString("sender", "");
					String time=msg.optString("sendTime", "");
					String version=msg.optString("msgVersion", "");
					JSONObject content=msg.optJSONObject("msgContent");
					// A missing msgContent throws here; the inner catch skips that message, so it
					// is neither saved nor delivered.
					String type=content.optString("type", "");
					dao.save(id, httpUser, sender, time, version, type, content.toString());
					data.put(msg);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// The callback runs even when every message was a duplicate, with an empty array.
			hMainThread.post(new Runnable() {
				@Override
				public void run() {
					if(cb!=null)cb.newMsg(data);
				}
			});
			
			String clientMaxVer=result.optString("clientMaxVer","");
			if(!"".equals(clientMaxVer))
			{
				JSONObject j1=new JSONObject();
				j1.put("clientMaxVer", clientMaxVer);
				// Reports clientMaxVer to the server; a null reply or a reply without data throws,
				// the outer catch returns false, and the loop stops.
				JSONObject result2=requst("/jsse/mchl/msgReport",j1);
				
				// A missing hasMore defaults to "yes", so the loop continues.
				if("no".equals(result2.optJSONObject("data").optString("hasMore", "yes"))) return false;
				else return true;
			}else
				return false;
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}
	}
	
	/**
	 * 接收到广播后调用此方法抛出事件
	 * @param json
	 */
	public void handlePushMsg(JSONObject json)
	{
		String action=sp.getString("msgCallback", "");
		if(!"".equals(action))
		{
			Intent it=new Intent(action);
			// setPackage keeps the broadcast inside this app, and the "package" extra is what
			// PushMsgReceiver checks.
			it.setPackage(ct.getPackageName());
			it.putExtra("package", ct.getPackageName());
			it.putExtra("data", json.toString());
			ct.sendBroadcast(it);
		}
	}
	
	/**
	 * 主动发送消息-json
	 * @param l
	 */
	public void sendMsg(final String requestUrl,final JSONObject json,final RequstListener l)
	{
		requstInBackground(requestUrl, json, l);
	}
	
	/**
	 * 返回上次登录状态，如果为true，说明存在登录状态，可以直接调用访问接口。如果为false，说明需要
	 * 输入用户名和密码登录
	 */
	public boolean isLogined()
	{
		// Requires a non-empty token and a "USER_LOGOUT" flag stored as false; a missing flag
		// counts as logged out.
		return !"".equals(httpToken) && !sp.getBoolean("USER_LOGOUT", true);
	}
	
	public String getHttpToken()
	{
		return httpToken;
	}
	
	public String getHttpUser()
	{
		return httpUser;
	}
	
	public String getLoginInfo()
	{
		// Returns the login reply's data object as text, or "{}" when none is stored.
		return sp.getString("loginInfo", "{}");
	}
	
	/**
	 * 发起一个登录请求
	 * @param requestUrl
	 * @param loginName
	 * @param password
	 * @param l
	 */
	public void login(final String requestUrl,final String loginName,final String password,final RequstListener l)
	{
		JSONObject data=new JSONObject();
		try {
			data.put("loginName", loginName);
			data.put("password", password);
			data.put("osType", "Android");
			data.put("osVersion", Build.VERSION.SDK_INT+"");
			data.put("imei", getDevId(ct));
			data.put("appKey", "YOUR_APP_KEY");
			data.put("appVersion", getVersionName(ct));
			data.put("versionType", "ENABLE");
			data.put("deviceType", "phone");
			data.put("bizInput", new JSONObject());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try {
			// The listener runs in onPostExecute on the UI thread; l must be non-null, since it is
			// called without a check.
			requstInBackground(requestUrl, data, new MsgSyncCenter.RequstListener() {
				@Override
				public void success(JSONObject result) {
					JSONObject data=result.optJSONObject("data");
					if(data!=null)
					{
						// The token and user become the headers for every later request.
						httpToken=data.optString("authToken", "");
						httpUser=data.optString("loginName", "");
						sp.edit().putString("httpToken", httpToken).commit();
						sp.edit().putString("httpUser", httpUser).commit();
						sp.edit().putString("loginInfo", result.optJSONObject("data").toString()).commit();
						ServiceManager sm=new ServiceManager(ct);
						// Starts the XMPP service with the xmpp settings this instance holds at
						// that moment.
						sm.initConfig(xmppUser, xmppPwd, xmppHost, xmppPort);
						sm.startService();
						l.success(result);
					}else
					{
						l.faild(buildFailJson(-3,"err data format"));
					}
				}
				@Override
				public void faild(JSONObject result) {l.faild(result);}
			});
		} catch (Exception e) {
			// Covers only exceptions thrown while starting the task; request failures arrive
			// through faild.
			l.faild(buildFailJson(-2,"exception"));
		}
	}
	
	/**
	 * 发起一个退出请求并清理本地数据
	 * @param requestUrl
	 * @param l
	 */
	public void logout(final String requestUrl,final RequstListener l)
	{
		try {
			JSONObject j=new JSONObject();
			j.put("bizInput", new JSONObject());
			requstInBackground(requestUrl, j, new RequstListener() {
				@Override
				public void success(JSONObject result) {
					// Only the token and loginInfo are cleared; httpUser and the cached messages
					// stay.
					httpToken="";
					sp.edit().putString("httpToken", httpToken).commit();
					sp.edit().putString("loginInfo", "{}").commit();
					ServiceManager sm=new ServiceManager(ct);
					sm.stopService();
					l.success(result);
				}
				
				@Override
				public void faild(JSONObject result) {
					l.faild(result);
				}
			});
		} catch (Exception e) {
			l.faild(buildFailJson(-2,"exception"));
		}
	}
	
	/**
	 * 清除当前用户登录状态
	 */
	public void clearCurUserData()
	{
		sp.edit().putString("httpToken", "").commit();
		httpToken="";
		// Messages are removed for the current httpUser, which is kept; no server call is made.
		new PushMsgDao(ct).clearByUser(httpUser);
	}
	
	/**
	 * 清除当前用户登录状态并删除消息表缓存
	 */
	public void clearAllData()
	{
		// Removes every stored key, including host and callback action. In memory, only httpToken
		// is reset; the other fields keep their values in this instance.
		sp.edit().clear().commit();
		httpToken="";
		new PushMsgDao(ct).clear();
	}

	public static interface RequstListener
	{
		public void success(JSONObject result);
		public void faild(JSONObject result);
	}
	
	
	/**
	 * 获取设备ID
	 * @param context
	 * @return
	 */
	public static String getDevId(Context context)
	{
		String id="";
		if (id.length() == 0)
		{
			try
			{
				id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			}
			catch (Exception e)
			{

			}
			if (id == null)
			{
				id = "";
			}
		}

		if (id.length() == 0)
		{
			try
			{
				id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
			}
			catch (Exception e)
			{

			}
			if (id == null)
			{
				id = "";
			}
		}

		if (id.length() == 0)
		{
			try
			{
				id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
			}
			catch (Exception e)
			{

			}
			if (id == null)
			{
				id = "";
			}
		}

		if (id.length() == 0)
		{
			try
			{
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class);
				// The property getter is static, so the receiver argument is ignored; an unset
				// property returns "unknown", which is kept as the id.
				id = (String) get.invoke(c, new Object[] { "ro.serialno", "unknown" });
			}
			catch (Exception ignored)
			{

			}
			Log.i("infor","id is "+ id);
		}

		if (id.length() == 0 || "0".equals(id))
		{
			// The last fallback is a random UUID with hyphens removed (32 hex characters), so it
			// changes between calls.
			id = UUID.randomUUID().toString().replaceAll("-", "");
		}
		return id;
	}
    /**
     * 获取版本号
     * @param context
     * @return
     */
    public static String getVersionName(Context context) {
        String localVersion = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),0);
            localVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // null when the package lookup fails.
        return localVersion;
    }
}
