/*
 * Holds the request-method enum and a lazily built, process-wide HttpClient whose pooled
 * connection manager registers only the plain http scheme.
 */
package com.selvono.msgsync;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * 消息中心的http请求方式与共享的HttpClient
 */
public class Http {
	public enum HTTP_TYPE {
		post, get
	}

	private static HttpClient client;

	/**
	 * 连接池管理的HttpClient，可供requstInBackground的多个线程同时使用。
	 * 消息中心地址为http://，只注册http；Android自带的旧版org.apache.http.conn.ssl类与httpclient的SSL工厂不兼容
	 */
	public static synchronized HttpClient getHttpClient() {
		// Because the method is synchronized, concurrent first callers share one client rather
		// than each building its own.
		if (client == null) {
			client = HttpClientBuilder.create().setConnectionManager(new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
		}
		return client;
	}
}
