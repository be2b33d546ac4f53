/*
 * Starts the hybrid app: hands the message-sync singleton its server settings, subscribes the push
 * broadcast action, then loads the configured start page into the web view.
 */
package com.alrilix.phonegap.fotileas;

import android.os.Bundle;

import com.selvono.msgsync.MsgSyncCenter;

import org.apache.cordova.CordovaActivity;

/**
 * 启动页：配置消息同步中心，注册推送广播，加载首页
 */
public class AfterSalesActivity extends CordovaActivity {
	/** 推送消息广播，PushMsgReceiver在AndroidManifest.xml中接收 */
	public static final String PUSH_MSG_ACTION = "com.alrilix.phonegap.fotileas.PUSH_MSG";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MsgSyncCenter center = MsgSyncCenter.getInstance(getApplicationContext());
		// Each setting falls back when its preference is absent: hosts, user and password to empty
		// strings, the XMPP port to 5222.
		center.initConfig(getStringPreference("HttpHost", ""), getStringPreference("XmppHost", ""),
				getIntegerPreference("XmppPort", 5222), getStringPreference("XmppUser", ""),
				getStringPreference("XmppPassword", ""));
		center.addMsgCallback(PUSH_MSG_ACTION);
		loadUrl(launchUrl);
	}
}
