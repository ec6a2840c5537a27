/*
 * Posts a UTF-8 text body as XML to one fixed endpoint and returns the response stream. _post gets
 * a connection from getHttpURLCon, which sets POST, input and output, 20-second connect and read
 * timeouts and the content type. _post then adds Content-Length, writes the body and reads the
 * status code.
 */
package com.galdarix.internet.smartairV1.app.utils;

import android.text.TextUtils;
import android.util.Log;

import com.galdarix.internet.smartairV1.app.AppException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtil {
	private static final int TIMEOUT_CONNECTION = 20000;
	private static final int TIMEOUT_SOCKET = 20000;
	private final static String URL = "http://203.0.113.10:80/uhome/webservice/message_receive/message_not_receive";

	


	/**
	 * Returns the open response stream only for status 200, 204 or -1, and the caller must read
	 * and close it. Any other status, or an IOException while connecting, writing or reading, is
	 * logged and yields null, so callers must check for null. Only a failure while closing the
	 * writer is raised, as AppException.network.
	 */
	public static InputStream _post(String reqStr) throws AppException {

		OutputStreamWriter out = null;

		InputStream in = null;

		try {
			HttpURLConnection httpUrlConnection = getHttpURLCon(URL);

			// The length is counted in UTF-8 bytes, not chars: a body of "é" is one char but two
			// bytes, so it sends Content-Length 2. A null body sends 0.
			httpUrlConnection.setRequestProperty("Content-Length",
					String.valueOf(reqStr == null ? 0 : reqStr.getBytes("UTF-8").length));

			// 发送内容
			if (!TextUtils.isEmpty(reqStr)) {
				// A null or empty body skips writing, so no output stream is opened and only the
				// zero length header goes out.
				out = new OutputStreamWriter(
						httpUrlConnection.getOutputStream(), "UTF-8");

				out.write(reqStr);
				out.flush();
			}
			
			int code = httpUrlConnection.getResponseCode();
			Log.i("ApiClient", "code: " + code);

			if (code == HttpURLConnection.HTTP_NO_CONTENT
					|| code == HttpURLConnection.HTTP_OK
					|| code == -1) {
				in = httpUrlConnection.getInputStream();
			} else {
				in = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("error:", "Service error");
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw AppException.network(e);
				}
			}
		}
		return in;
	}
	
	private static HttpURLConnection getHttpURLCon(String url)
			throws IOException {
		URL location = new URL(url);
		// 连接到location获取URLConnection实例
		HttpURLConnection httpUrlConnection = (HttpURLConnection) location
				.openConnection();
		// 设置Post方式提交数据
		httpUrlConnection.setDoOutput(true);
		httpUrlConnection.setDoInput(true);

		httpUrlConnection.setConnectTimeout(TIMEOUT_CONNECTION);
		httpUrlConnection.setReadTimeout(TIMEOUT_SOCKET);
		httpUrlConnection.setRequestMethod("POST");

		httpUrlConnection.setRequestProperty("Content-Type",
				"text/xml; charset=utf-8");
		return httpUrlConnection;
	}


}
