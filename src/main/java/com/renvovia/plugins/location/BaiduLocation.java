/*
 * A Cordova plugin that answers "getlocation" with one location fix, or with a stream of fixes
 * when the "Always" option is set, using a LocationClient built in initialize. getLocation applies
 * the options only when they differ from the last ones, starts the client and requests a fix.
 * MyLocationListener later turns the result into JSON and then sends it, asks again, or falls back
 * to cell tower data. callbackContext, balways and reLocTimes are shared between the request path
 * and the listener.
 */
package com.renvovia.plugins.location;

import android.app.Activity;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduLocation extends CordovaPlugin{

	private static final String LOG_TAG = "BaiduLocation";

	private JSONObject jsonobj = null;// 上次设置的定位参数，未设置时为null
	
	private LocationClient mLocClient = null;
	private MyLocationListener myListener = null;
	private LocationClientOption option = null;
	private CallbackContext callbackContext;
    private Activity activity = null;
    /**
     * Set only by setLocationOption, and reset to false when the "Always" key is absent; when
     * true, the listener leaves the client running and keeps the callback open.
     */
    private boolean balways = false;
    /**
     * Reset by getLocation and by each delivered fix. The listener tests reLocTimes++ < 3, which
     * passes at 0, 1 and 2, so three retries run and the fourth retryable code goes to the cell
     * fallback.
     */
    private int reLocTimes = 0;// 连续重新定位的次数
    
	public BaiduLocation()
	{
		mLocClient = null;
		myListener = null;
		option = null;
	}
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		this.activity = this.cordova.getActivity();
		myListener = new MyLocationListener();
		mLocClient = new LocationClient(activity);
		mLocClient.registerLocationListener(myListener);
		option = new LocationClientOption();
	}
	
	public void onDestroy()
	{
		mLocClient.stop();
		mLocClient.unRegisterLocationListener( myListener );
		myListener = null;
		option = null;
		mLocClient = null;
		super.onDestroy();
	}
	
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;
		PluginResult mPlugin = null;
		boolean result = true;
		 // The result arrives later through MyLocationListener, so the callback is kept open with
		 // NO_RESULT.
		 if (action.equals("getlocation")) {
			 getLocation(args);
			 mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
			 mPlugin.setKeepCallback(true);
			 this.callbackContext.sendPluginResult(mPlugin);
	     }
		 else {
			 result = false;
		 }
	     return result;
	}

	/**
	 * 设置定位参数
	 * @param jobj
	 * @throws JSONException 
	 */
	private void setLocationOption(JSONObject jobj) throws JSONException
	{
		// Defaults for keys missing from the options object: GPS not forced on, coordinate type
		// "bd09ll", scan span 5000, priority 1 and an empty address type.
		boolean isopengps = false;
		String coortype = "bd09ll";
		String prodname = "alrilix";
		int iscanspan = 5000;
		int ipriority = 1;
		String addrtype = "";
		boolean iscache = false;
		
		if (jobj.has("isOpenGps"))
			isopengps = jobj.getBoolean("isOpenGps");
		
		if (jobj.has("CoorType"))
			coortype = jobj.getString("CoorType");
		
		if (jobj.has("ProdName"))
			prodname = jobj.getString("ProdName");
		
		if (jobj.has("ScanSpan"))
			iscanspan = jobj.getInt("ScanSpan");
		
		if (jobj.has("Priority"))
			ipriority = jobj.getInt("Priority");
		
		if (jobj.has("AddrType"))
			addrtype = jobj.getString("AddrType");
	
		if (jobj.has("isCache"))
			iscache = jobj.getBoolean("isCache");
		
		if (jobj.has("Always"))
			balways = jobj.getBoolean("Always");
		else
			balways = false;
		
		// GPS is only ever switched on here; because the same option object is reused, a later
		// call without isOpenGps leaves it on.
		if (isopengps)
		{
			if (!option.isOpenGps())
				option.setOpenGps(true);
		}
		option.setAddrType(addrtype);
		option.setCoorType(coortype);
		option.setScanSpan(iscanspan);
		option.setProdName(prodname);
		option.setPriority(ipriority);
		option.disableCache(iscache);
		mLocClient.setLocOption(option);
		
		// Stored last, so if a getter above throws, jsonobj keeps the old options and the next
		// request applies them again.
		jsonobj = jobj;
	}
	
	/**
	 * 获取定位结果
	 * @param args
	 * @throws JSONException
	 */
	private void getLocation(JSONArray args) throws JSONException
	{
		// A null args gives empty options; a non-null array without an object at index 0 makes
		// getJSONObject throw out of execute.
		JSONObject jobj = new JSONObject();
		if (args != null)
			jobj = args.getJSONObject(0);
		
		Log.i(LOG_TAG, "---setLocationOption:" +jsonobj+"|"
			+jobj.toString()+"|" + mLocClient.isStarted());
		
		// Options are compared by their JSON text, so the same keys in another order count as a
		// change; the first call always sets them.
		if (jsonobj == null || !jsonobj.toString().equals(jobj.toString()))
			setLocationOption(jobj);
		reLocTimes = 0;
		
		try
		{
			if (!mLocClient.isStarted())
			{
				mLocClient.start();
				// Blocks the calling thread for one second, and only on the call that starts the
				// client.
				Thread.sleep(1000);//等待定位
			}
			int iret = mLocClient.requestLocation();
			Log.i(LOG_TAG, "mLocClient requestLocation ret:"+iret);
		}catch(Exception ex)
		{
			ex.printStackTrace();
			this.callbackContext.error(ex.getMessage());
		}
	}
	
	/**
	 * Sorts each result by its loc type: 0 delivers it, 1 retries after a pause (at most three
	 * times in a row), anything else stops the client and falls back to the first cell tower.
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return ;
			
			try
			{
				JSONObject locinfo = new JSONObject();
				locinfo.put("time", location.getTime());
				int errcode = location.getLocType();
				locinfo.put("errcode", errcode);
				
				// 0: 返回结果, 1: 重新定位, 其他: 改用基站信息
				int iReLoc = 0;
				String errmsg ="";
				switch(errcode)
				{
				case 61:
					errmsg ="GPS定位结果";
					break;
				case 161:
					errmsg ="网络定位结果";
					break;
				case 66:
					errmsg ="离线定位结果";
					break;
				case 63:
					errmsg ="网络异常，没有成功向服务器发起请求";
					iReLoc = 1;
					break;
				case 62:
					errmsg ="扫描整合定位依据失败";
					iReLoc = 1;
					break;
				case 67:
					errmsg ="离线定位失败";
					iReLoc = 2;
					break;
				case 68:
					errmsg ="网络请求失败,基站离线定位结果";
					break;
				case 65:
					errmsg ="定位缓存的结果";
					break;
				default:
					// Codes 162 to 167 and every unlisted code go to the cell fallback at once,
					// with no retry.
					if (errcode >= 162 && errcode <= 167)
						errmsg ="服务端定位失败";
					else
						errmsg = "未知错误";
					iReLoc = 3;
					break;
				}
				locinfo.put("errmsg", errmsg);

				locinfo.put("latitude", location.getLatitude());
				locinfo.put("lontitude", location.getLongitude());
				locinfo.put("radius", location.getRadius());
				if (location.getLocType() == 61)
				{
					locinfo.put("speed", location.getSpeed());
					locinfo.put("satellite", location.getSatelliteNumber());
				}
				else if (location.getLocType() == 161)
				{
					locinfo.put("addr", location.getAddrStr());
				}
				Log.i(LOG_TAG, "--locinfo:"+locinfo.toString());
				
				if (iReLoc == 0)
				{
					// In continuous mode the client keeps running and the kept callback gets
					// further results.
					if (!balways)
					{
						Log.i(LOG_TAG, "--loc stop");
						mLocClient.stop();
					}
					reLocTimes = 0;
					PluginResult res = new PluginResult(PluginResult.Status.OK, locinfo);
					// The callback stays open only in continuous mode, so a single request is
					// closed by this result.
					res.setKeepCallback(balways);
					callbackContext.sendPluginResult(res);
				}
				else if (iReLoc == 1 && reLocTimes++ < 3)
				{
					//等待5秒钟再重新定位
					Thread.sleep(5000);
					
					// The sleep above blocks the listener's thread for five seconds before it asks
					// again.
					mLocClient.requestLocation();
				}
				else
				{
					// Reached for codes mapped to 2 or 3, and for retryable codes once three
					// retries are used up.
					mLocClient.stop();
					
					CellIDInfoManager cell = new CellIDInfoManager();
					// Only the first cell is reported, and errcode becomes the string "cellid" so
					// the caller can tell it apart from the numeric codes of a fix.
					ArrayList<CellIDInfo> cells = cell.getCellIDInfo(activity);
					if (cells.size() > 0)
					{
						JSONObject loc = new JSONObject();
						loc.put("errcode", "cellid");
						loc.put("cellId", cells.get(0).cellId);
						loc.put("locationAreaCode", cells.get(0).locationAreaCode);
						loc.put("mobileCountryCode", cells.get(0).mobileCountryCode);
						loc.put("mobileNetworkCode", cells.get(0).mobileNetworkCode);
						loc.put("radioType", cells.get(0).radioType);
						
						callbackContext.success(loc);
					}
					else
						callbackContext.error(errmsg);
				}
				
			}catch(Exception ex)
			{
				// Any exception, including an interrupted retry wait, stops the client and sends
				// its message as an error.
				mLocClient.stop();
				String strerr = ex.getMessage();
				Log.e(LOG_TAG, "location err:"+strerr);
				callbackContext.error(strerr);
			}
		}
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
}
