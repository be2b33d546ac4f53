/*
 * Cordova plugin that answers JavaScript actions by reading SIM and device identifiers from the
 * telephony service and by listing, adding, updating, deleting and selecting rows in the system
 * APN table through the content resolver. Each call enters through execute, which picks a helper
 * by action name and reports the helper's result through the stored callback context as a success
 * or error. Lookups by APN string go through isApnExist, whose row id chooses between updating and
 * inserting and feeds setDefaultApn. Helpers catch their own exceptions and signal failure with
 * -1, false, null or an empty object.
 */
package com.renvovia.plugins.device;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads device/SIM information and manages the APN settings of the device.
 */
public class Device extends CordovaPlugin {
	private static final String LOG_TAG = "DevicePlugin";
	/**
	 * Used by both execute and addApn as the APN string when the argument object has no "apn" key.
	 */
	private static final String APN_NAME = "bshnet";   // 默认设置apn的名字
	private static final Uri APN_TABLE_URI = Uri.parse("content://telephony/carriers");
	private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	private static final Uri CURRENT_APN_URI = Uri.parse("content://telephony/carriers/current");
	/**
	 * Overwritten by every execute call; helpers never read it, only execute does.
	 */
	private CallbackContext callbackContext;
	
    /**
     * Constructor.
     */
    public Device() {
    }
	
	
	/**
	 * Executes the request.
	 * 
	 * @param action			The action to execute.
	 * @param args				JSONArry of arguments.
	 * @param callbackContext	The callback context.
	 * @return					True if the action was valid, false otherwise.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Stays false for unknown action names, so Cordova reports the action as invalid.
		boolean result = false;
		this.callbackContext = callbackContext;
		
		
		if (action.equals("getDeviceInfo")) {
			this.callbackContext.success(this.getDeviceInfo());
			result = true;
		}
		else if(action.equals("addApn")) {
			JSONObject jobj = args.getJSONObject(0);
			String apn = APN_NAME;
			if (jobj.has("apn")) {
				apn = jobj.getString("apn");
			}
			
			// An existing row with the same APN string is updated in place; otherwise a new row is
			// inserted, so repeated calls do not create duplicates.
			int id = this.isApnExist(apn);
			
			if (id != -1) {
				// 修改
				int iret = this.updateApn(id, args.getJSONObject(0));
				if (iret != -1) {
					this.callbackContext.success(apn + " 更新成功");
				} else {
					this.callbackContext.error(apn + " 更新失败");
				}
			} else {
				// 添加
				int iret = this.addApn(jobj);
				if (iret != -1) {
					Log.d(LOG_TAG, "--apn Id:" + iret);
					this.callbackContext.success(apn + " 设置成功");
				} else {
					this.callbackContext.error(apn + " 设置失败");
				}
			}
			result = true;
		} 
		else if (action.equals("delApn")) {
			// apn名，多项时以一个‘,’做分隔
			String[] apns = args.getString(0).split(",");
			boolean bret = true;
			for (int i=0; i<apns.length; i++) {
				// The non-short-circuit &= still attempts every name, but a single name that
				// deletes no rows makes the whole call report failure.
				bret &= this.delApnByApn(apns[i]);
			}
			if (bret)
				this.callbackContext.success("删除成功");
			else
				this.callbackContext.error("删除失败");
			result = true;
		}
		else if (action.equals("getApnList")) {
			JSONObject apnlist = this.getApnList();
			if (apnlist != null)
				this.callbackContext.success(apnlist);
			else
				this.callbackContext.error("查询失败");
			result = true;
		}
		else if (action.equals("setDefaultApn")) {
			String strapn = args.getString(0);
			// Only the first row with that APN string is considered; a missing name fails without
			// touching the preferred APN.
			int iret = this.isApnExist(strapn);
			if (iret != -1) {
				boolean bret = this.setDefaultApn(iret);
				if (bret)
					this.callbackContext.success("设置成功");
				else
					this.callbackContext.error("设置失败");
			} else {
				this.callbackContext.error("设置失败");
			}
			result = true;
		}
		else if (action.equals("getDefaultApn")) {
			// Always reports success, with an empty object when there is no preferred APN or the
			// query failed.
			this.callbackContext.success(this.getDefaultApn());
			result = true;
		}
		
		
		return result;
	}

	// 获取手机信息(手机号/IMEI/IMSI/ICCID)
	private JSONObject getDeviceInfo() throws JSONException {
		TelephonyManager tm = (TelephonyManager)this.cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		JSONObject devinfo = new JSONObject();

		// Null identifiers become empty strings, so the imsi, iccid and telnumber keys are always
		// present.
		String imsi = tm.getSubscriberId();
		if (imsi == null) 
			imsi = "";
		devinfo.put("imsi", imsi);
		
		String iccid = tm.getSimSerialNumber();
		if (iccid == null) 
			iccid = "";
		devinfo.put("iccid", iccid);
		
		String telno = tm.getLine1Number();
		if (telno == null) 
			telno = "";
		devinfo.put("telnumber", telno);
	
		// The IMSI prefix decides whether the device id is stored under "meid" or "imei"; with an
		// empty IMSI the "imei" branch runs.
		if (imsi.startsWith("46003")) {
			// 中国电信
			String meid = tm.getDeviceId();
			if (meid == null) 
				meid = "";			
			devinfo.put("meid", meid);
			
			devinfo.put("provider", "中国电信");	
		} else {
			// 中国移动 中国联通
			String imei = tm.getDeviceId();
			if (imei == null) 
				imei = "";
			devinfo.put("imei", imei);
			
			// "provider" is set only for the listed prefixes; any other IMSI leaves the key
			// absent.
			if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
				devinfo.put("provider", "中国移动");
			}
			
			if (imsi.startsWith("46001")) {
				devinfo.put("provider", "中国联通");
			}
		}
		
		devinfo.put("brand", Build.BRAND.toLowerCase());
		
		return devinfo;
	}		
	
	// 获取apn列表，查询失败时返回null
	private JSONObject getApnList() {
		// Result maps each row's _id string to an object with apnid, apn and name, so the ids are
		// unique keys; an empty table yields an empty object.
		JSONObject apnobjs = new JSONObject();
		try {
			Cursor cr = this.cordova.getActivity().getContentResolver().query(APN_TABLE_URI, null, null, null, null);
			int icout = cr.getCount();
			if (icout > 0) {
				while(cr != null && cr.moveToNext()){
					JSONObject apnobj = new JSONObject();
					String id = "" + cr.getInt(cr.getColumnIndex("_id"));
					apnobj.put("apnid", id);
					apnobj.put("apn", cr.getString(cr.getColumnIndex("apn")));
					apnobj.put("name", cr.getString(cr.getColumnIndex("name")));
					apnobjs.put(id, apnobj);
				}
			}
			if (cr != null) {
				cr.close();
			}
		} catch(Exception ex) {
			Log.d(LOG_TAG, "getApnList err:" + ex.getMessage());	
			// Null tells execute to report an error instead of an empty list.
			apnobjs = null;
		}
		return apnobjs;
	}
	
	private boolean delApnByID(int id) {
		boolean bret = false;
		try {
			ContentResolver resolver = this.cordova.getActivity().getContentResolver();
			// The numeric id is concatenated into the where clause; returns true only when at
			// least one row was deleted.
			int iret = resolver.delete(APN_TABLE_URI, "_id=" + id, null);
			if (iret > 0) bret = true;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return bret;		
	}	
	
	private boolean delApnByApn(String apn) {
		boolean bret = false;
		try {
			ContentResolver resolver = this.cordova.getActivity().getContentResolver();
			// Every row whose APN string matches is deleted, so duplicates all go in one call.
			int iret = resolver.delete(APN_TABLE_URI, "apn=?", new String[] { apn });
			if (iret > 0) bret = true;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return bret;		
	}	
	
	private boolean delApnAll() {
		boolean bret = false;
		try {
			ContentResolver resolver = this.cordova.getActivity().getContentResolver();
			// A null selection deletes every row of the carriers table.
			int iret = resolver.delete(APN_TABLE_URI, null, null);
			if (iret > 0) bret = true;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return bret;		
	}	
	
	// 判断apn是否存在 
	// return _id or -1
	private int isApnExist(String apnname) {
		int result = -1;
		try {
			ContentResolver resolver = this.cordova.getActivity().getContentResolver();
			Cursor cr = resolver.query(APN_TABLE_URI, new String[] { "_id", "name", "apn" }, "apn = ?", new String[] { apnname }, null);
			if (cr != null) {
				// With several matching rows only the first returned by the provider is used.
				if (cr.moveToNext()) {
					result = cr.getInt(cr.getColumnIndex("_id"));
				}
				cr.close();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return result;		
	}
	
	// 修改apn 参数根据需要进行调整
	// return 更新的行数 or -1
	private int updateApn(int id, JSONObject apninfo) throws JSONException {
		int apnId = -1;
		ContentResolver resolver = this.cordova.getActivity().getContentResolver();
		ContentValues values = new ContentValues();
		
		// Values are read with getString, so numbers and booleans in the JSON are stored as their
		// string form.
		Iterator<String> keyIter = apninfo.keys();
 
        while( keyIter.hasNext() ) {
        	String key = keyIter.next();
			values.put(key, apninfo.getString(key));
        }
		
		Log.d(LOG_TAG, "updateApn keys:" + values.keySet().toString());
		try {
			int iret = resolver.update(APN_TABLE_URI, values, "_id=" + id, null);
			// Returns the number of updated rows, not an id; zero rows is turned into -1.
			if (iret > 0) apnId = iret;
		} catch(SQLException e) {
			Log.d(LOG_TAG, "--updateApn:" + e.getMessage());
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return apnId;
	}
	
	// 查询以ppp开头的列名
	// return String pppkey or ""
	private String queryPPP() {
		String result = "";
		try {
			Cursor cr = this.cordova.getActivity().getContentResolver().query(APN_TABLE_URI, null, null, null, null);
			int icout = cr.getCount();
			if (icout > 0) {
				Boolean b = false;
				// Column names are the same for every row, so the search effectively finishes on
				// the first row; the flag b ends the outer loop once a match is found.
				while(cr != null && cr.moveToNext()){
					String[] cols = cr.getColumnNames();
					for (int i=0; i<cols.length; i++) {
						String name = cols[i];
						if (name.startsWith("ppp")) {
							b = true;
							result = name;
							break;
						}						
					}
					if (b) break;
				}
			}
			if (cr != null) {
				cr.close();
			}	
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		Log.d(LOG_TAG, "queryPPP:" + result);	
		return result;
	}
	
	// 添加apn 参数根据需要进行调整
	// return int APN_TABLE_ID or -1
	private int addApn(JSONObject apninfo) throws JSONException {
		int apnId = -1;		
		String ppp = this.queryPPP();
		// An empty result, from an empty table or a failed query, falls back to a fixed column
		// name.
		if (ppp.equals("") || ppp.indexOf("ppp") == -1) {
			ppp = "ppp_digit";	
		}
		
		TelephonyManager tm = (TelephonyManager)this.cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		// The operator string is MCC followed by MNC, e.g. "12345" gives mcc "123" and mnc "45";
		// it is also the default "numeric".
		String simoper = tm.getSimOperator();
		
		ContentResolver resolver = this.cordova.getActivity().getContentResolver();
		String name = "示例专用";
		if (apninfo.has("name")) {
			name = apninfo.getString("name");
		}
		String apn = APN_NAME;
		if (apninfo.has("apn")) {
			apn = apninfo.getString("apn");
		}
		String type = "default,supl";
		if (apninfo.has("type")) {
			type= apninfo.getString("type");
		}
		String numeric;
		if (apninfo.has("numeric")) {
			numeric = apninfo.getString("numeric");
		} else {
			numeric = simoper;
		}
		String mcc;
		if (apninfo.has("mcc")) {
			mcc = apninfo.getString("mcc");
		} else {
			// Without caller-supplied mcc or mnc, an operator string shorter than three characters
			// stops the insert and returns -1.
			if (simoper.length() < 3) return apnId;// 无SIM卡，取不到mcc
			mcc = simoper.substring(0, 3);
		}
		String mnc;
		if (apninfo.has("mnc")) {
			mnc = apninfo.getString("mnc");
		} else {
			if (simoper.length() < 3) return apnId;// 无SIM卡，取不到mnc
			mnc = simoper.substring(3);
		}
		String proxy = "";
		if (apninfo.has("proxy")) {
			proxy = apninfo.getString("proxy");
		}
		String port = "";
		if (apninfo.has("port")) {
			port = apninfo.getString("port");
		}
		String mmsproxy = "";
		if (apninfo.has("mmsproxy")) {
			mmsproxy = apninfo.getString("mmsproxy");
		}
		String mmsport = "";
		if (apninfo.has("mmsport")) {
			mmsport = apninfo.getString("mmsport");
		}
		String user = "";
		if (apninfo.has("user")) {
			user = apninfo.getString("user");
		}
		String server = "";
		if (apninfo.has("server")) {
			server = apninfo.getString("server");
		}
		String password = "";
		if (apninfo.has("password")) {
			password = apninfo.getString("password");
		}
		String mmsc = "";
		if (apninfo.has("mmsc")) {
			mmsc = apninfo.getString("mmsc");
		}
		String ppppwd = "#777";
		if (apninfo.has("ppppwd")) {
			ppppwd = apninfo.getString("ppppwd");
		}
		
		ContentValues values = new ContentValues();		
		values.put("name", name);
		values.put("apn", apn);
		values.put("type", type);
		values.put("numeric", numeric);
		values.put("mcc", mcc);
		values.put("mnc", mnc);
		values.put("proxy", proxy);
		values.put("port", port);
		values.put("mmsproxy", mmsproxy);
		values.put("mmsport", mmsport);
		values.put("user", user);
		values.put("server", server);
		values.put("password", password);
		values.put("mmsc", mmsc);
		// The column name found by queryPPP receives ppppwd, so the key of this value depends on
		// the device's table schema.
		values.put(ppp, ppppwd);

		try {
			Uri newRow = resolver.insert(APN_TABLE_URI, values); 
			if (newRow != null) {
				// The new row's id is the last path segment of the returned URI; a null URI leaves
				// -1.
				apnId = (int)ContentUris.parseId(newRow);
			}
		}
		catch(SQLException e) {
			e.printStackTrace();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return apnId;
	}
	
	// 设置默认apn
	// return 成功 true, 失败 false
	private boolean setDefaultApn(int id) {
		boolean res = false;
		ContentResolver resolver = this.cordova.getActivity().getContentResolver();
		ContentValues values = new ContentValues();
		// The preferred-APN entry only stores the id of a carriers row, so the id must come from
		// an existing row such as one found by isApnExist.
		values.put("apn_id", id);
		try {
			int iret = resolver.update(PREFERRED_APN_URI, values, null, null);
			if (iret > 0) res = true;
		} catch(SQLException e) {
			Log.d(LOG_TAG, "--setDefaultApn:" + e.getMessage());
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return res;
	}
	
	// 获取默认apn
	private JSONObject getDefaultApn() {
		JSONObject apnobj = new JSONObject();
		try {
			Cursor cr = this.cordova.getActivity().getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
			int icout = cr.getCount();
			if (icout > 0) {
				// Only the first row is read, since the preferred APN is a single entry.
				if(cr != null && cr.moveToNext()){
					String id = "" + cr.getInt(cr.getColumnIndex("_id"));
					apnobj.put("apnid", id);
					apnobj.put("apn", cr.getString(cr.getColumnIndex("apn")));
					apnobj.put("name", cr.getString(cr.getColumnIndex("name")));
				}
			}
			if (cr != null) {
				cr.close();
			}
		} catch(Exception ex) {
			Log.d(LOG_TAG, "getDefaultApn err:" + ex.getMessage());	
		}
		return apnobj;
	}
	
}
