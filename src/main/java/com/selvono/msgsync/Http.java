package com.selvono.msgsync;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * 消息中心的http请求方式与共享的HttpClient
 */
public class Http {
	public enum HTTP_TYPE {
		post, get
	}

	private static HttpClient client;

	/**
	 * 连接池管理的HttpClient，可供requstInBackground的多个线程同时使用
	 */
	public static synchronized HttpClient getHttpClient() {
		if (client == null) {
			client = HttpClientBuilder.create().setMaxConnPerRoute(10).setMaxConnTotal(20).build();
		}
		return client;
	}
}
