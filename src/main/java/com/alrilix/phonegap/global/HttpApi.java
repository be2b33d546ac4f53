package com.alrilix.phonegap.global;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Each instance runs one exchange on its own thread. The constructor fixes the mode, and results
 * arrive through the Handler.
 */
public class HttpApi extends Thread {

	public static final int RESULT_STATE_SUCC = 0;
	public static final int RESULT_STATE_FAIL = 1;
	public static final int RESULT_STATE_SUCC_IMAGE = 11;
	public static final int RESULT_STATE_FAIL_IO = 12;
	public static byte SEND_DATA_FORMAT_TEXT = 0;
	public static byte SEND_DATA_FORMAT_IMAGE = 1;
	public static byte SEND_DATA_FORMAT_DOWNLOAD_FILE = 2;
	public static byte SEND_DATA_FORMAT_BASEDATA = 3;
	/**
	 * These codes share the handler's "what" field with RESULT_STATE and DOWNLOADFILE_* values, so
	 * they must stay distinct from each other. They are separate from the SEND_DATA_FORMAT values
	 * that happen to match.
	 */
	public static int RESULT_STATE_FAIL_TIMEOUT = 3;
	public static int RESULT_STATE_FAIL_NOTFOUND_URL = 4;
	final byte SEND_DATA_FORMAT_TYPE;

	public static final int DOWNLOADFILE_START = 301;
	public static final int DOWNLOADFILE_ING = 302;
	public static final int DOWNLOADFILE_END = 303;

	int RESULT_STATE;

	private Handler handler;
	private String ApiUrl;
	private String ApiSendString;
	private byte[] ApiSendBuf;
	int timeoutConnection = 30000;
	int timeoutSocket = 30000;
	String resultData = "";

	private Vector<byte[]> sendVector;
	final String phoneId;
	private String textid;
	private String downFilePath;
	private String device;
	private String LocationString;
	private int sendCount = 0;

	public HttpApi(Handler _handler, String _url) {
		handler = _handler;
		ApiUrl = _url;
		SEND_DATA_FORMAT_TYPE = SEND_DATA_FORMAT_DOWNLOAD_FILE;
		phoneId = "";
	}

	public HttpApi(Handler _handler, String _url, String _s, String pp) {
		handler = _handler;
		phoneId = pp;
		SEND_DATA_FORMAT_TYPE = SEND_DATA_FORMAT_TEXT;
		setTextid();
		setApiUrl(_url);
		setApiSendString(_s);
	}

	public HttpApi(Handler _handler, String _url, String _s, String pp,
			String id) {
		handler = _handler;
		phoneId = pp;
		textid = id;
		SEND_DATA_FORMAT_TYPE = SEND_DATA_FORMAT_TEXT;
		setApiUrl(_url);
		setApiSendString(_s);
		System.out.println("textid is " + textid);
	}

	public HttpApi(Handler _handler, String _url, Vector<byte[]> sendbytes) {
		handler = _handler;
		ApiUrl = _url;
		SEND_DATA_FORMAT_TYPE = SEND_DATA_FORMAT_IMAGE;
		phoneId = "";
		// This is a private copy, so removing delivered images never changes the caller's vector.
		sendVector = new Vector<byte[]>(sendbytes);
	}

	public HttpApi(String downpath, String _url, String id, Handler handler) {

		this.downFilePath = downpath;
		this.handler = handler;
		ApiUrl = _url;
		textid = id;
		SEND_DATA_FORMAT_TYPE = SEND_DATA_FORMAT_DOWNLOAD_FILE;
		phoneId = "";
	}

	/**
	 * This appends x numbers, each in [0, y). Once y exceeds 10, a number can have two or more
	 * digits, so the length varies. y must be positive.
	 */
	public static String getRandomStr(int x, int y) {
		StringBuffer sb = new StringBuffer();
		Random rnd = new Random();
		for (int i = 0; i < x; i++) {
			sb.append(rnd.nextInt(y));
		}
		return sb.toString();
	}

	void setTextid() {
		// An eight-digit date followed by five digits from 0 to 9 gives a 13-character id.
		textid = new SimpleDateFormat("yyyyMMdd").format(new Date())
				+ getRandomStr(5, 10);
	}

	public void run() {
		Log.d("HttpApi", "start");
		networkExchange();
		Log.d("HttpApi", "exit");
	}

	void networkExchange() {
		if (SEND_DATA_FORMAT_TYPE == SEND_DATA_FORMAT_TEXT) {
			doNetworkingTextTry();
			processResult(true);
		} else if (SEND_DATA_FORMAT_TYPE == SEND_DATA_FORMAT_IMAGE) {
			// 已送达的图片移出待发列表，重试时只发送失败的图片
			for (int i = 0; i < sendVector.size();) {
				doNetworkingImageTry(sendVector.elementAt(i));
				if (RESULT_STATE == RESULT_STATE_SUCC)
					sendVector.removeElementAt(i);
				else
					i++;
			}
			// RESULT_STATE holds only the last image's outcome, so any image left in the vector
			// marks the whole batch as failed. An empty vector sends nothing and leaves the
			// default 0, RESULT_STATE_SUCC.
			if (!sendVector.isEmpty())
				RESULT_STATE = RESULT_STATE_FAIL;
			processResult(true);
		} else if (SEND_DATA_FORMAT_TYPE == SEND_DATA_FORMAT_DOWNLOAD_FILE) {
			if (doNetworkingUpdateFile())
				processResult(false);
		}
	}

	void doNetworkingTextTry() {
		
		HttpURLConnection httpConn = null;
		try {
			URL url = new URL(ApiUrl);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setUseCaches(false);
			httpConn.setRequestMethod("POST");
			httpConn.setConnectTimeout(timeoutConnection);
			httpConn.setReadTimeout(timeoutSocket);

			String requestString = "&smsid=ANDROID_DG&sendflag=rm&textid="
					+ textid + "&code=01&pp=" + phoneId + "&records="
					+ ApiSendString;

			// Content-length must count UTF-8 bytes rather than characters, because multi-byte
			// text would otherwise be cut short.
			byte[] requestStringBytes = requestString.getBytes("UTF-8");
			httpConn.setRequestProperty("Content-length", ""
					+ requestStringBytes.length);
			httpConn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			httpConn.setRequestProperty("Charset", "UTF-8");
			OutputStream outputStream = httpConn.getOutputStream();
			outputStream.write(requestStringBytes);
			outputStream.close();

			int responseCode = httpConn.getResponseCode();
			if (HttpURLConnection.HTTP_OK == responseCode) {
				StringBuffer sb = new StringBuffer();
				String readLine;
				BufferedReader responseReader = new BufferedReader(
						new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
				while ((readLine = responseReader.readLine()) != null) {
					sb.append(readLine);
				}
				responseReader.close();
				resultData = sb.toString();
			} else {
				// A non-200 reply still returns this text as the result, with RESULT_STATE set to
				// failure.
				resultData = "代码：" + responseCode;
			}

			RESULT_STATE = HttpURLConnection.HTTP_OK == responseCode ? RESULT_STATE_SUCC : RESULT_STATE_FAIL;
		} catch (IOException e) {
			// resultData is not updated here, so the handler receives the text from an earlier
			// attempt, or "" if there was none.
			RESULT_STATE = RESULT_STATE_FAIL;
			e.printStackTrace();
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
	}

	 void doNetworkingImageTry(byte[] sendbuf) {
		 
	 try{
	      URL url = new URL(ApiUrl);
	      HttpURLConnection httpURLConnection = (HttpURLConnection)          url.openConnection();
	      httpURLConnection.setRequestMethod("POST");// Post方式
	      httpURLConnection.setDoInput(true);
	      httpURLConnection.setDoOutput(true);
	      httpURLConnection.setUseCaches(false);
	      // 设置连接超时时间
	      httpURLConnection.setConnectTimeout(60000);
	      httpURLConnection.setRequestProperty("Content-Type","application/octet-stream");
	      // 获得输出流，向服务器写入数据
	      OutputStream os = httpURLConnection.getOutputStream();
	      os.write(sendbuf, 0, sendbuf.length);
	      Thread.yield();
	      os.flush();
	      os.close();
	  
	      ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int temp;
			InputStream is = httpURLConnection.getInputStream();
			while ((temp = is.read(buf)) != -1)
			{
				bos.write(buf, 0, temp);
			}
			// This decodes with the platform default charset, unlike the text path's UTF-8.
			resultData = new String(bos.toByteArray());
			is.close();
			
	      httpURLConnection.disconnect();
	      RESULT_STATE = RESULT_STATE_SUCC;
	      Log.d("HttpApi-IMG", resultData);
	      

	      }
	catch (Exception e)
	{
			RESULT_STATE = RESULT_STATE_FAIL;
			e.printStackTrace();
	}
	}

	void doNetworkingDownLoadFile() {
		try {
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter("http.connection.timeout", 120000);
			client.getParams().setParameter("http.socket.timeout", 120000);
			HttpGet get = new HttpGet(ApiUrl);
			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			entity.getContentLength();
			InputStream is = entity.getContent();
			FileOutputStream fileOutputStream = null;
			if (is != null) {
				String strfile = Environment.getExternalStorageDirectory()
						.toString();
				Log.d("HttpApi=", strfile);
				// The download always overwrites the same file in the external storage root.
				File file = new File(strfile, "phonegap.apk");
				fileOutputStream = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int ch = -1;
				int count = 0;
				while ((ch = is.read(buf)) != -1) {
					fileOutputStream.write(buf, 0, ch);
					count += ch;
				}
			}
			fileOutputStream.flush();
			if (is != null) {
				is.close();
			}
			RESULT_STATE = RESULT_STATE_SUCC;
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			RESULT_STATE = RESULT_STATE_FAIL;
		} catch (IOException e) {
			e.printStackTrace();
			RESULT_STATE = RESULT_STATE_FAIL;
		} catch (Exception e) {
			e.printStackTrace();
			RESULT_STATE = RESULT_STATE_FAIL;
		}
	}

	// Downloads ApiUrl into downFilePath, reporting progress to the handler
	boolean doNetworkingUpdateFile() {
		int fileSize = 0;
		try {
			String filename = ApiUrl.substring(ApiUrl.lastIndexOf("/") + 1);
			File fileOut = new File(downFilePath + "/" + filename);
			// The old file is removed first, so a failed download never leaves a stale copy that
			// could pass for a complete one.
			if (fileOut.exists()) {
				fileOut.delete();
			}
			URL url = new URL(ApiUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			InputStream in = con.getInputStream();
			// This is -1 when the server sends no length, and the handler receives that value as
			// "filesize".
			fileSize = con.getContentLength();
			FileOutputStream out = new FileOutputStream(fileOut);
			byte[] bytes = new byte[1024];
			int c;
			int downLoadFileSize = 0;
			sendMsg(DOWNLOADFILE_START, fileSize, downLoadFileSize);
			// A DOWNLOADFILE_ING message goes out for each read of up to 1024 bytes, so large
			// files produce many messages.
			while ((c = in.read(bytes)) != -1) {
				out.write(bytes, 0, c);
				downLoadFileSize += c;
				sendMsg(DOWNLOADFILE_ING, fileSize, downLoadFileSize);
			}
			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Every exception, including write errors, is reported with this single code. fileSize
			// is 0 if the failure happened before the response.
			sendMsg(RESULT_STATE_FAIL_NOTFOUND_URL, fileSize, fileSize);
			return false;
		}
		sendMsg(DOWNLOADFILE_END, fileSize, fileSize);
		// RESULT_STATE is never set on the download path, so this message carries whatever value
		// it already held, 0 (success) by default.
		processResult("");
		return true;
	}

	private void sendMsg(int flag, int filesize, int nowsize) {
		Message msg = new Message();
		msg.what = flag;
		Bundle mBundle = new Bundle();
		mBundle.putInt("filesize", filesize);
		mBundle.putInt("nowsize", nowsize);
		msg.setData(mBundle);
		handler.sendMessage(msg);
	}

	// A "|"-separated result holds hex character codes; decode them into text
	void processResult(String resultData) {
		Message mg = Message.obtain();
		StringBuffer sb = new StringBuffer();
		try {
			if (resultData.indexOf("|") >= 0) {
				String[] s = resultData.split("\\|");
				for (int i = 0; i < s.length; i++) {
					String st = s[i].trim();
					if (st != null && st.length() > 0) {
						char c = (char) Integer.valueOf(st, 16).intValue();
						sb.append(c);
					}
				}
			} else {
				sb.append(resultData);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sb.append(resultData);
		}
		mg.obj = sb.toString();
		mg.what = RESULT_STATE;
		handler.sendMessage(mg);
	}

	private void openFile(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = getMIMEType(f);
		intent.setDataAndType(Uri.fromFile(f), type);
	}

	private String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();
		String end = fName
				.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif")
				|| end.equals("png") || end.equals("jpeg")
				|| end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*";
		}
		if (!end.equals("apk")) {
			type += "/*";
		}
		return type;
	}

	// Retries a failed exchange a few times before reporting the result
	void processResult(boolean flag) {
		// The check runs before the increment, so up to four retries follow the first attempt,
		// five tries in all. Each retry re-enters networkExchange recursively, and only the final
		// outcome reaches the handler.
		if (flag && RESULT_STATE != RESULT_STATE_SUCC && sendCount <= 3) {
			sendCount++;
			networkExchange();
		} else {
			Message mg = Message.obtain();
			mg.obj = resultData;
			mg.what = RESULT_STATE;
			handler.sendMessage(mg);
		}
	}

	public void setApiUrl(String apiUrl) {
		ApiUrl = apiUrl;
	}

	public String getApiUrl() {
		return ApiUrl;
	}

	public void setApiSendString(String apiSendString) {
		ApiSendString = apiSendString;
	}

	public String getApiSendString() {
		return ApiSendString;
	}
}
