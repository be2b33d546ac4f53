/*
 * Keeps an XMPP (Smack) connection logged in while the stored USER_LOGOUT flag is false, and
 * passes the JSON "properties" of incoming chat messages to MsgSyncCenter. Host, port and
 * credentials come from the "msgSyncCenter" preferences that ServiceManager writes. onCreate
 * builds the configuration, connection and listeners through init. onStart, the error listener and
 * the 30-second heartbeat each call connect, which starts a thread that logs in under SYNC_LOCK.
 * onDestroy sets destroyed, and disconnect drops the connection, listeners and timer.
 */
package com.selvono.msgsync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgSyncService extends Service {
	private static final String TAG = "MsgSyncService";// 日志标签
	private static final int PACKET_TIMEOUT = 30000; // 设置超时时间
	/**
	 * Being a string literal, the monitor is the interned string, so every connect thread of every
	 * service instance shares one lock.
	 */
	public static final String SYNC_LOCK = "SYNC_LOCK";// sync线程锁，防止多次并行连接登录

	private MsgSyncCenter center;// 通讯消息中心入口
	private Context ct;// 上下文对象
	private SharedPreferences sp = null;// 同步服务配置

	private ConnectionConfiguration connConfig;// 与服务器的连接相关配置
	private ConnectionListener mConnectionListener;// 连接监听
	private PacketListener imPacketListener;// 消息包接收监听
	private XMPPConnection mXmppConnection;// XMPP链接对象
	/**
	 * Worked example: three failures in a row wait 1000, 2000 and 3000 ms before each retry.
	 */
	private int connectDelay = 1000; // 连接延时，有新线程去连接服务器，失败时延时递增
	private Timer mTimer;// 心跳包检测服务
	/**
	 * Volatile so the connect threads and the timer thread see the write made by onDestroy.
	 */
	private volatile boolean destroyed;// 服务已销毁，连接线程不再重连

	/**
	 * Service首次创建,调用生命周期分为onCreate-->onStart
	 */
	public void onCreate() {
		Log.d(TAG, "－－－－－onCreate－－－－－");
		ct = this;
		center = MsgSyncCenter.getInstance(ct);
		sp = getSharedPreferences("msgSyncCenter", MODE_PRIVATE);
		disconnect();// 停止服务，断开已连接的对象
		// The flag defaults to true, so when nothing is stored the service stops itself and init
		// never runs.
		boolean loginOut = sp.getBoolean("USER_LOGOUT", true); // 用户登出，同步服务自停
		if (loginOut)
			this.stopSelf();
		else {
			init();// 初始化连接参数
			super.onCreate();
		}
	}

	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "－－－－－onStart－－－－－");
		// Each start request while logged in spawns another connect thread, which returns early if
		// already authenticated.
		if (!sp.getBoolean("USER_LOGOUT", true))
			connect();// 启动同步服务，初始化并进行登录操作
		super.onStart(intent, startId);
	}

	public IBinder onBind(Intent paramIntent) {
		return null;
	}

	public void onDestroy() {
		Log.d(TAG, "－－－－－onDestroy－－－－－");
		destroyed = true;
		disconnect();// 停止服务，断开已连接的对象
		super.onDestroy();
	}

	/**
	 * 初始化XMPP连接配置
	 */
	private void init() {
		Log.d(TAG, "－－－－－init－－－－－");
		SmackConfiguration.setPacketReplyTimeout(PACKET_TIMEOUT);
		// Smack's own keep-alive is turned off (3.2.1 has no automatic ping) because startHeartbeatTimer
		// sends its own ping every 30 seconds.
		SmackConfiguration.setKeepAliveInterval(-1);
		
		String host = sp.getString("XMPP_HOST", "");// 服务器地址
		int port = sp.getInt("XMPP_PORT", 5222);// socket端口，默认5222
		connConfig = new ConnectionConfiguration(host, port);
		connConfig.setReconnectionAllowed(true);
		connConfig.setSendPresence(true);
		connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		connConfig.setSASLAuthenticationEnabled(true);// 使用SASL验证
		connConfig.setCompressionEnabled(true);
		connConfig.setDebuggerEnabled(false);// 关闭调试
		connConfig.setRosterLoadedAtLogin(false);

		mConnectionListener = new ConnectionListener() {
			public void reconnectionSuccessful() {
			}

			public void reconnectionFailed(Exception e) {
			}

			public void reconnectingIn(int seconds) {
			}

			// 连接异常关闭时重新连接
			public void connectionClosedOnError(Exception e) {
				e.printStackTrace();
				Log.e(TAG, "---------connectionClosedOnError");
				// This starts a new connect thread. The attempt returns early if the connection is
				// already authenticated, the network is down or the service was destroyed.
				connect();

			}

			public void connectionClosed() {
			}
		};

		// Built here but opened only in connect; after disconnect nulls it, connect calls init
		// again to rebuild it.
		mXmppConnection = new XMPPConnection(connConfig);// 初始化与服务器的连接对象

		imPacketListener = new PacketListener() {
			public void processPacket(Packet packet) {
				// Only packets carrying a "properties" property are handled; its string form is
				// parsed as JSON, and malformed JSON is printed and dropped.
				if (packet != null && packet.getProperty("properties") != null) {
					try {
						// 读取消息包中的properties属性
						JSONObject properties = new JSONObject(packet.getProperty("properties").toString());
						Log.d("MsgSyncService", "推送消息：" + properties);
						center.handlePushMsg(properties);// 交给消息中心处理

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	/**
	 * 连接XMPP服务器，登录，并注册好监听器
	 */
	private void connect() {
		// 新开线程去连接服务器并注册好监听器
		new Thread(new Runnable() {
			public void run() {
				try {
					// The checks run inside the lock, so a second thread waiting here returns at
					// once once the first thread has logged in, and no attempt starts after onDestroy.
					synchronized(SYNC_LOCK){
					if (destroyed || !validateNet()) return;// 验证网络连接是否可用
					// 已登录就不用再登录了
					if (isAuthenticated())
						return;
					Log.d(TAG, "－－－－－connect－－－－－");
					// Rebuilds the config, listeners and connection after disconnect has set them
					// to null.
					if (mXmppConnection == null) { // 对象未初始化就去初始化一下
						init();
					}

					// Throws on failure, which skips the rest and goes to the retry path in the
					// catch below.
					mXmppConnection.connect(); // 去连接服务器
					// 重置连接监听
					if (mConnectionListener != null){
						mXmppConnection.removeConnectionListener(mConnectionListener);
					}
					mXmppConnection.addConnectionListener(mConnectionListener);
					
					// Runs after connect because the managers attach to this connection; an
					// existing ServiceDiscoveryManager is reused.
					initServiceDiscovery();// 注册接收包支持
					// 登录到服务器
					if (!mXmppConnection.isAuthenticated()) {// 已登录不要再登录了
						String username = sp.getString("XMPP_USERNAME", "");
						String password = sp.getString("XMPP_PASSWORD", "111111");
						// Logs in with the resource "Android"; rejected credentials throw and take
						// the retry path.
						mXmppConnection.login(username, password, "Android");
					}

					// Same remove-then-add reason; the filter lets only chat-type messages reach
					// the listener.
					if (imPacketListener != null){
						mXmppConnection.removePacketListener(imPacketListener);
					}
					// 添加新的数据监听器
					mXmppConnection.addPacketListener(imPacketListener,new MessageTypeFilter(Message.Type.chat));

					// 更新在线状态
					Presence presence = new Presence(Presence.Type.available);
					
						mXmppConnection.sendPacket(presence);
					

					// 连接成功后开启心跳包
					startHeartbeatTimer();
					// Success resets the backoff, so the next failure waits 1 s again.
					connectDelay = 1000;
					if (destroyed) disconnect();// 连接期间服务已销毁，断开这次的连接
					Log.d(TAG, "－－－－－success－－－－－");
				}
				} catch (Exception e) {
					e.printStackTrace();
					// 失败后延时递增再重新连接
					try {
						// The catch is outside the synchronized block, so SYNC_LOCK is released
						// before sleeping. The retry starts a new thread, which returns at once if
						// the service was destroyed meanwhile. Without network the retry chain
						// stops here.
						Thread.sleep(connectDelay);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					connectDelay += 1000;
					if (validateNet()) // 网络可用时重新连接
						connect();
				}
			}
		}).start();
	}

	/**
	 * 断开已连接的服务器,并置于null
	 */
	public void disconnect() {
		Log.w(TAG, "－－－－－disconnect－－－－－");
		if (mXmppConnection != null) {
			if (mXmppConnection.isConnected())
				mXmppConnection.disconnect();
			if (mConnectionListener != null) {
				mXmppConnection.removeConnectionListener(mConnectionListener);
			}
			if (imPacketListener != null) {
				mXmppConnection.removePacketListener(imPacketListener);
			}
			// Nulling the fields makes isAuthenticated return false and makes the next connect
			// call init.
			mXmppConnection = null;
			mConnectionListener = null;
			imPacketListener = null;
		}
		if (mTimer != null) {
			// Stops the heartbeat, so no further reconnects are scheduled from the timer.
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * 判断是否成功连接服务器
	 */
	public boolean isConnected() {
		return mXmppConnection != null && mXmppConnection.isConnected();
	}

	/**
	 * 判断是否验证成功，即是否已经登录
	 */
	public boolean isAuthenticated() {
		// The heartbeat and connect both use this to decide whether another login is needed.
		return mXmppConnection != null && mXmppConnection.isConnected()
				&& mXmppConnection.isAuthenticated();

	}

	/**
	 * 注册服务发现、ping及消息回执支持
	 */
	private void initServiceDiscovery() {
		ServiceDiscoveryManager sdm = ServiceDiscoveryManager
				.getInstanceFor(mXmppConnection);
		// A new manager is created when the lookup finds none for this connection.
		if (sdm == null) {
			sdm = new ServiceDiscoveryManager(mXmppConnection);
		}
		sdm.addFeature("http://jabber.org/protocol/disco#info");

		PingManager pingManager = PingManager.getInstanceFor(mXmppConnection);
		// Affects only pings sent through PingManager; the heartbeat sends its own Ping packet
		// directly.
		pingManager.setPingMinimumInterval(10 * 1000); // 最小ping间隔

		DeliveryReceiptManager dm = DeliveryReceiptManager
				.getInstanceFor(mXmppConnection);
		// 自动回复送达回执
		dm.enableAutoReceipts();
		dm.addReceiptReceivedListener(new ReceiptReceivedListener() {
			public void onReceiptReceived(String fromJid, String toJid,
					String receiptId) {
				Log.d("msg_state", "got delivery receipt for " + receiptId);
			}
		});

	}

	/**
	 * 启动心跳定时器，检测连接状态
	 */
	private void startHeartbeatTimer() {
		// Cancelling first keeps repeated successful connects from stacking timers; the first
		// check runs 30 s after login, then every 30 s.
		if (mTimer != null) {// 取消旧的定时器
			mTimer.cancel();
		}
		mTimer = new Timer();

		// 每30秒检测一次连接，未登录则重连，已登录则发送ping
		mTimer.schedule(new TimerTask() {
			// Runs on the Timer thread; connect spawns its own thread, and SYNC_LOCK serialises
			// the attempts.
			public void run() {
				if (validateNet()) { // 验证网络
					if (!isAuthenticated()) { // xmpp校验
						// 未登录则重新连接服务器
						connect();
					} else {
						try {
							// Any exception while sending counts as a dead connection and triggers
							// a reconnect.
							sendPing();
						} catch (Exception e) {
							connect();
						}
					}
				}
			}
		}, 30 * 1000, 30 * 1000);
	}

	/**
	 * 发送心跳包Ping包
	 */
	private void sendPing() throws Exception{
		// An IQ get addressed to the configured host; it is sent without waiting for a reply, so
		// only a send failure triggers reconnect.
		Ping ping = new Ping();
		ping.setType(IQ.Type.GET);
		ping.setTo(sp.getString("XMPP_HOST", ""));
		if (mXmppConnection != null){
			mXmppConnection.sendPacket(ping);
		}
	}

	/**
	 * 判断当前网络是否可用
	 */
	public boolean validateNet() {
		// The network counts as usable only when the active network is connected, in CONNECTED
		// state and available; any exception yields false.
		try {
			ConnectivityManager conMan = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);// 连接管理器
			if (conMan != null) {
				NetworkInfo netInfo = conMan.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isConnected()) {
					if (netInfo.getState() == NetworkInfo.State.CONNECTED
							&& netInfo.isAvailable())
						return true;
				}
			}
		} catch (Exception e) {
			Log.e("error", e.toString());
		}
		return false;
	}
}
