/*
 * Turns a broadcast that names this app's package into a pull of pending messages from
 * MsgSyncCenter, and shows each returned message as a notification that opens AfterSalesActivity.
 * onReceive starts the pull. Its callback sets a "msgstatus" flag in the "system_set" preferences,
 * then passes each message's label and content to noti. notifyMsg builds a notification with
 * Notification.Builder under rising ids. isBackground checks whether a home launcher process holds
 * the foreground.
 */
package com.selvono.msg.push.app.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selvono.msgsync.MsgSyncCenter;
import com.alrilix.phonegap.fotileas.AfterSalesActivity;
import com.alrilix.phonegap.fotileas.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushMsgReceiver extends BroadcastReceiver {

      private static final String SysSet="system_set";
	private NotificationManager nm;
	//消息ID，保证每条消息的ID都不同，系统才能保存多条消息提醒
	static int id;
	@Override
	public void onReceive(final Context context, Intent intent) {
		
		String pkg=intent.getStringExtra("package");
       	// Broadcasts whose "package" extra is missing or names another app are dropped;
       	// handlePushMsg in MsgSyncCenter sets this extra to the app's own package.
       	if(!context.getPackageName().equals(pkg)) return;
		
		// newMsg is posted through the Handler that MsgSyncCenter created when its singleton was
		// first built, so it runs on that Handler's thread and not on the pull thread; it can fire
		// several times per broadcast, once per fetched batch.
		MsgSyncCenter.getInstance(context).startGetMsg(new MsgSyncCenter.GetMsgCallback() {
			@Override
			public void newMsg(JSONArray msgs) 
			{
				try{
					// The flag is set once per batch, before any notification, even when duplicate
					// filtering left the batch empty.
					setstatus(context);
					System.out.println(msgs.toString());
					for(int i=0;i<msgs.length();i++){
						JSONObject jo=msgs.getJSONObject(i);
						String title=jo.optString("label","您有新工单，请注意查收！");
						// getJSONObject throws when msgContent is absent, which jumps to the catch
						// below and skips this message and every later one in the batch.
						String content=jo.getJSONObject("msgContent").optString("content","");
						noti(context, title, content);
					}
				}catch(Exception e)
				{
					System.out.println("---rece err:"+e.getMessage());
				}
			}
		});
	}
	
	private void setstatus(Context t){
		try{
			// Writes "1" under "msgstatus" with a synchronous commit, so the value is on disk
			// before any notification is shown.
			SharedPreferences sp = t.getSharedPreferences(SysSet, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("msgstatus","1" );
			edit.commit(); 
			}
		 catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 通知消息
	 * @param ct
	 * @param title
	 * @param c
	 */
	private void notifyMsg(Context ct,String title,String c)
	{
		try {
			
			  // The same drawable serves as the large bitmap icon and as the small icon resource.
			  Bitmap bmp = BitmapFactory.decodeStream(
					  ct.getResources().openRawResource(R.drawable.icon1));
					  Notification.Builder builder = new Notification.Builder(ct);
					  builder.setContentTitle(title)
					  .setContentText(c)
					  .setContentIntent(
					    PendingIntent.getActivity(ct, 1, new Intent(),
					      Notification.FLAG_AUTO_CANCEL)).setTicker(title+":"+c)// 将信息展示到statebar
					  .setWhen(System.currentTimeMillis())// 设置notification的时间戳
					  .setPriority(Notification.PRIORITY_DEFAULT)// 设置该通知优先级
					  .setAutoCancel(true)// 设置通知被点击一次是否自动取消
					  .setOngoing(false)// ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
					  .setDefaults(Notification.DEFAULT_ALL);// 向通知添加声音、闪灯和振动效果的最简单、最一致的方式是使用当前的用户默认设置，使用defaults属性，可以组合
					 // requires VIBRATE permission
					 builder  
					  .setVibrate(
					    new long[] { 0, 200, 150,200 })// 振动方式
					  .setLargeIcon(bmp)// 设置通知显示图标
					  .setSmallIcon(R.drawable.icon1);// 设置通知小ICON
					 // The vibration pattern {0,200,150,200} reads as off/on times in
					 // milliseconds: start at once, vibrate 200, pause 150, vibrate 200. The
					 // content intent given to the builder is replaced after build by the one that
					 // opens AfterSalesActivity.
					 Notification notification = builder.build();
                     Intent in =new Intent(ct, AfterSalesActivity.class);
                     PendingIntent ping =PendingIntent.getActivity(ct, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
					 //点击事件
					 notification.contentIntent=ping;
					 NotificationManager mn=(NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE);
					 // id++ gives each notification a new id, so successive ones stack instead of
					 // replacing each other; the counter is static and starts again at 0 in a new
					 // process.
					 mn.notify(id++, notification);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
	}
	
	private void noti(Context ct,String title,String content)
	{
		
		if(nm==null)
		{
			// The manager is fetched once per receiver instance and reused for later messages in
			// the same batch.
			nm=(NotificationManager)ct.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		//构造 通知
		int icon=R.drawable.icon1;
		CharSequence tickerText=null;
		long when=System.currentTimeMillis();
		//点击消息的跳转页
		Intent in=new Intent(ct,AfterSalesActivity.class);
		// NEW_TASK lets the activity start from a receiver context; CLEAR_TOP brings an existing
		// AfterSalesActivity to the top instead of stacking a second copy.
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// Intent on each call.
		PendingIntent ping=PendingIntent.getActivity(ct, R.string.app_name, in, PendingIntent.FLAG_UPDATE_CURRENT);
		//构造 通知栏 对象
		Notification notification=new Notification(icon, tickerText, when);
		//点击后自动取消通知
		notification.flags=Notification.FLAG_AUTO_CANCEL;
		//默认声音
		notification.defaults |= Notification.DEFAULT_SOUND;
		//默认震动
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		//震动方式：暂停 震动 暂停 震动
		notification.vibrate=new long[]{ 0 , 100, 200 , 300 };
		// The title and content text come from the message, and tapping the entry fires ping.
		notification.setLatestEventInfo(ct, title, content, ping);
		// The notification id is fixed at R.string.app_name, so each message replaces the previous
		// one; with a batch of three messages, only the third stays visible.
		nm.notify(R.string.app_name, notification);
	}


	/**
	 * 判断程序是否在后台运行
	 * @param context
	 * @return
	 */
	private boolean isBackground(Context context) {

		boolean b = false;
		List<String> alllaunchers = getAllTheLauncher(context);
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appList = mActivityManager
				.getRunningAppProcesses();
		// Yields true when any process with foreground importance has a process name equal to a
		// home launcher's package name; break leaves only the inner loop, so the scan of processes
		// goes on.
		for (ActivityManager.RunningAppProcessInfo running : appList) {
			if (running.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				for (int i = 0; i < alllaunchers.size(); i++) {
					if (alllaunchers.get(i).equals(running.processName)) {
						b = true;
						break;
					}
				}
			}
		}
		return b;
	}

	/**
	 * Collects the package of every activity that resolves ACTION_MAIN with CATEGORY_HOME, so a
	 * package can appear more than once; returns null, not an empty list, when nothing resolves.
	 */
	private static List<String> getAllTheLauncher(Context context) {
		List<String> launcherPackageNameList = null;
		PackageManager pkgMgt = context.getPackageManager();
		Intent it = new Intent(Intent.ACTION_MAIN);
		it.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> ra = pkgMgt.queryIntentActivities(it,0);
		if(ra.size() != 0) 
		{
			launcherPackageNameList = new ArrayList<String>();
		}
	    for(int i = 0;i < ra.size(); i ++)
	    {
	        ResolveInfo ri = ra.get(i);
	        String packageName = ri.activityInfo.packageName;
	        launcherPackageNameList.add(packageName);
	    }
	    return launcherPackageNameList;
	}

}
