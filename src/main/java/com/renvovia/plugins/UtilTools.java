/*
 * Cordova plugin that serves three commands from JavaScript: downloading a URL to a file with an
 * optional spinner dialog, progress messages and package install; showing a short toast; and
 * deleting a file or content URI. execute stores the callback context and dispatches by action
 * name. downloadUrl reads the stream in the calling thread. Whenever the whole-number percentage
 * changes it calls informProgress, which sends interim results through the stored context before
 * execute sends the final one. The spinner lives in a static field shared by all instances, and it
 * is created and closed only through Runnables posted to the activity's UI thread.
 */
package com.renvovia.plugins;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilTools extends CordovaPlugin {

	private static final String LOG_TAG = "UtilTools";
	/**
	 * Set by each execute call and read by informProgress, so progress messages go to whichever
	 * context the latest call stored.
	 */
	private CallbackContext callbackContext;
	/**
	 * Static, so one dialog slot is shared by every instance; it is written only inside UI-thread
	 * Runnables and closed by closeBar.
	 */
	private static ProgressDialog pBar = null;	
	
	/** 关闭弹出框；在界面线程上排在创建它的任务之后运行 */
	private final Runnable closeBar = new Runnable() {
		@Override
		public void run() {
			if (pBar != null) {
				pBar.cancel();
				pBar.dismiss();
			}
		}
	};

	/**
	 * 调用入口
	 * @param action: 命令名称
	 * @param args: 参数
	 * @param callbackContext: 回调
	 */

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		// Known actions return true even when their result is an error; false for an unknown
		// action lets Cordova report the action as invalid.
		boolean ret=true;
		PluginResult r;
		this.callbackContext = callbackContext;
		
		if (action.equals("downloadfile")) {
			r = downloadUrl(args);					//下载文件
			
			// Keep-callback leaves the JavaScript callback registered after this result, the same
			// flag informProgress sets on its interim messages.
			r.setKeepCallback(true);
			this.callbackContext.sendPluginResult(r);
		} else if(action.equals("toast")) {			//弹出消息
			r = showToast(args.getString(0));
			
			r.setKeepCallback(true);
			this.callbackContext.sendPluginResult(r);
		} else if(action.equals("deletefile")) {	//删除文件
			r = deleteFile(args.getString(0));
			
			r.setKeepCallback(true);
			this.callbackContext.sendPluginResult(r);
		} else {                    				// Invalid action
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * 下载URL文件
	 * @param args: 参数, [URL, 参数集合]
	 * @return 下载结果
	 */
	private PluginResult downloadUrl(JSONArray args) throws JSONException {
		String fileUrl;										// URL
		String fileName;									// 文件名
		String dirName;										// 目录名称
		Boolean overwrite;									// 是否复盖
		Boolean install=false;								// 是否自动安装
		PluginResult result = null;		
		String prompttitle = "";
		
		try {
			fileUrl = args.getString(0);
			JSONObject params = args.getJSONObject(1);		// 参数集合		
	
			/** 获得文件名 */
			if(params.has("fileName")) {
				fileName = params.getString("fileName");
			} else {
				String slash = "/";
				// Falls back to the text after the last slash: a URL ending in /a/b.apk gives
				// b.apk; with no slash, lastIndexOf gives -1 and the whole URL is used.
				fileName = fileUrl.substring(fileUrl.lastIndexOf(slash) + 1);
			}

			/** 获得保存目录 */
			File directory;
			String internalRoot = cordova.getActivity().getFilesDir().getPath();
			String externalRoot ="";
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { //判断是否有外存储卡 
				externalRoot = Environment.getExternalStorageDirectory().getPath(); //获取SD卡路径 
				externalRoot = externalRoot + "/download";
			}
			if(externalRoot.equals("")) {}
			
			// Without a dirName parameter the file goes to the app's files directory, and that
			// equality later selects openFileOutput for writing.
			if(params.has("dirName")) {
				dirName = params.getString("dirName");
			}else{
				dirName = internalRoot;				//默认保存到内部目录
			}
	
			/** 获得是否复盖 */
			if(params.has("overwrite")) {
				overwrite= params.getBoolean("overwrite");						
			} else {
				overwrite = true;				//默认复盖
			}

			/** 获得是否安装 */
			if(params.has("install")) {
				install= params.getBoolean("install");						
			}

			/** 获得弹出提示标题 */
			if(params.has("prompttitle")) {
				prompttitle = params.getString("prompttitle");
			}
			
			/** 获得弹出提示内容 */
			String promptinfo = "";
			if(params.has("promptinfo")) {
				promptinfo = params.getString("promptinfo");
			}

			final String title = prompttitle;
			final String info = promptinfo;
			
			Log.d(LOG_TAG, "fileName[" + fileName + "] dirName[" + dirName + "] overwrite[" + overwrite + "] install[" + install + "] promptTitle[" + prompttitle + "] promptInfo[" + promptinfo + "]");
			
			directory = new File(dirName);
			// Missing parents are created too; a directory that still cannot be made surfaces as
			// FileNotFoundException when the output stream is opened.
			if(!directory.exists()) {
				Log.d(LOG_TAG, "directory " + dirName +" created");
				directory.mkdirs();
			}

			File file = new File(dirName, fileName);
			if (overwrite || !file.exists()) {	//如果不复盖并且文件已经存在则直接返回
				/** 开始文件下载,返回相关信息 */				
				final Activity act = cordova.getActivity();
				// A malformed URL throws here, before any dialog is posted, and is handled by the
				// IOException catch.
				URL url = new URL(fileUrl);
				HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
		
				//如果需要弹出框提示
				if(!prompttitle.equals("")) {
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Built on the UI thread as dialogs require; the indeterminate spinner
							// shows no percentage, since progress goes to JavaScript instead.
							pBar = new ProgressDialog(act);
							pBar.setTitle(title);
				      pBar.setMessage(info);
				      pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				      pBar.setIndeterminate(true);
				      pBar.show();
						}
	            });
				}
				
				Log.d(LOG_TAG, "Download start");
				InputStream is = ucon.getInputStream();
				byte[] buffer = new byte[1024];
				int realReaded;
				int progress = 0;
				int totalReaded= 0;
				int newProgress = 0;
				// Taken from the response header as an int, so the percentage below multiplies by
				// 100L to do the arithmetic in long.
				int fileSize = ucon.getContentLength();	
		
				// When the target is the default files directory, the file is opened by name
				// through the activity, which writes into that same directory; any other directory
				// is written through the File path.
				FileOutputStream fos = dirName.equals(internalRoot) ? act.openFileOutput(fileName, Context.MODE_WORLD_READABLE) : new FileOutputStream(file);
				while((realReaded = is.read(buffer)) > 0) {
          fos.write(buffer, 0, realReaded);
					totalReaded += realReaded;
					// Whole-number percentage of bytes read: 5120 of 10240 bytes gives 512000 /
					// 10240 = 50. The 100L widening keeps totalReaded * 100 from overflowing int
					// for files above about 21 MB.
					newProgress = (int) (totalReaded * 100L / fileSize);
					
					//是否需要反馈进度
					if(newProgress != progress) {
						progress = informProgress(fileSize, newProgress, fileName);
					}
				}
				fos.close();
				is.close();
				
				//如果弹出提示框则取消
				if(!prompttitle.equals("")) {
					act.runOnUiThread(closeBar);
				}
				Log.d(LOG_TAG, "Download end");
				
				//是否需要立即安装,只对apk起作用
				if(install && fileName.substring(fileName.lastIndexOf(".") + 1).equalsIgnoreCase("apk")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The intent points at the saved file by file URI with the Android package
					// MIME type, handing it to the system installer.
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					act.startActivity(intent);
				}
						
				//下载完成
				JSONObject obj = new JSONObject();
				// status 1 marks the final message, against 0 for interim ones; progress is the
				// last percentage reported, not recomputed.
				obj.put("status", 1);
				obj.put("total", fileSize);
				obj.put("file", fileName);
				obj.put("progress", progress);
				result = new PluginResult(PluginResult.Status.OK, obj);
			} else {
				Log.d(LOG_TAG, "File already exist");

				//下载完成
				JSONObject obj = new JSONObject();
				obj.put("status", 1);
				// With no download, total is 0 and progress is fixed at 100 so the caller sees
				// completion.
				obj.put("total", 0);
				obj.put("file", fileName);
				obj.put("progress", 100);
				result = new PluginResult(PluginResult.Status.OK, obj);
			}
			
		} catch(FileNotFoundException e) {
			Log.d(LOG_TAG, "File Not Found: " + e);
			//取消弹出框
			if(!prompttitle.equals("")) {
				cordova.getActivity().runOnUiThread(closeBar);
			}
			result = new PluginResult(PluginResult.Status.ERROR, "文件没有找到" + e.getMessage());
		} catch (IOException e) {
			Log.d(LOG_TAG, "Error: " + e);
			//取消弹出框
			if(!prompttitle.equals("")) {
				cordova.getActivity().runOnUiThread(closeBar);
			}
			result = new PluginResult(PluginResult.Status.IO_EXCEPTION, "网络连接失败" + e.getMessage());
		} catch(Exception e) {
			Log.d(LOG_TAG, "ErrorAll: " + e);
			//取消弹出框
			if(!prompttitle.equals("")) {
				cordova.getActivity().runOnUiThread(closeBar);
			}
			result = new PluginResult(PluginResult.Status.ERROR, "其他错误" + e.getMessage());
		}
		
		return result;
	}
	
	
	/**
	 * 通过cb反馈当前下载情况
	 * @param fileSize: 文件大小
	 * @param progress: 新的进度
	 * @param fileName: 文件名称
	 * @return 文件进度
	 */
	private int informProgress(int fileSize, int progress, String fileName) throws InterruptedException, JSONException {
		
		// Builds an interim message shaped like the final one but with status 0, keeping the
		// callback so later messages reach the same JavaScript handler.
		JSONObject obj = new JSONObject();
		obj.put("status", 0);
		obj.put("total", fileSize);
		obj.put("file", fileName);
		obj.put("progress", progress);							
		PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
		res.setKeepCallback(true);
		callbackContext.sendPluginResult(res);
		// Pauses the download thread 100 ms after each message; up to 100 percentage changes add
		// about 10 seconds to a download.
		Thread.sleep(100);						
		// Returned so the caller records it as the last reported percentage.
		return progress;
	}
	
	private PluginResult showToast(String message) {
		final String msg = message;
		final Activity act = cordova.getActivity();
		// The toast is posted to the UI thread, so OK is returned before it is shown.
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast myToast = Toast.makeText(act, msg, Toast.LENGTH_SHORT);
				myToast.show();
			}
    });
				
		return new PluginResult(PluginResult.Status.OK);
	}
	
	private PluginResult deleteFile(String filepath) {
		PluginResult result;
		try {
			Log.d(LOG_TAG, "del filepath:" + filepath);
			// Paths starting with content:/ are deleted through the content resolver and observers
			// are notified. The delete count is not inspected, so this branch reports succ
			// whenever no exception is thrown.
			if (filepath.startsWith("content:/")) {
				Uri uri = Uri.parse(filepath);
				cordova.getActivity().getContentResolver().delete(uri,null,null);
				cordova.getActivity().getContentResolver().notifyChange(uri,null);
				Log.d(LOG_TAG, "del:" + filepath + " OK");
				result = new PluginResult(PluginResult.Status.OK, "succ");
			} else {
				File fp = new File(filepath);
				// File.delete returns false rather than throwing for a missing file or a non-empty
				// directory, giving the error result.
				if (fp.delete())
					result = new PluginResult(PluginResult.Status.OK, "succ");
				else
					result = new PluginResult(PluginResult.Status.ERROR, "删除失败");
			}
		} catch (Exception e) {
			// Any exception, including from Uri parsing or the resolver, becomes an ERROR result,
			// so this method never throws.
			result = new PluginResult(PluginResult.Status.ERROR, "其他错误" + e.getMessage());
		}

		return result;
	}
}
