/*
 * Each call builds its own DefaultHttpClient with the given timeout for both connecting and
 * reading. It posts the body, copies the answer into memory and shuts the client's connection
 * manager down in finally, so no connection outlives the call.
 */
package com.galdarix.internet.smartairV1.app.api;

import com.galdarix.internet.smartairV1.app.AppException;
import com.itotem.loghandler.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Posts an XML body and returns the whole answer as an in-memory stream, so callers may parse it
 * on any thread. A status other than 200 or 204 gives null; a failed connection or transfer
 * throws AppException.network.
 */
public class ApiClient {
	private static final String TAG = "ApiClient";
	/**
	 * Timeouts are in milliseconds: 20 s by default, 60 s when _post is called with isLong.
	 */
	private static final int TIMEOUT = 20000;
	private static final int TIMEOUT_LONG = 60000;

	public static InputStream _post(String url, String xml, boolean isLong) throws AppException {
		return timeout_post(url, xml, isLong ? TIMEOUT_LONG : TIMEOUT);
	}

	public static InputStream timeout_post(String url, String xml, int timeoutMs) throws AppException {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), timeoutMs);
		HttpConnectionParams.setSoTimeout(client.getParams(), timeoutMs);
		try {
			HttpPost post = new HttpPost(url);
			// A null xml is posted as an empty UTF-8 body.
			StringEntity entity = new StringEntity(xml == null ? "" : xml, "UTF-8");
			entity.setContentType("text/xml; charset=utf-8");
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			int code = response.getStatusLine().getStatusCode();
			Log.i(TAG, "code: " + code);
			// Callers must check for null, which any other status, such as 404, gives.
			if (code != HttpStatus.SC_OK && code != HttpStatus.SC_NO_CONTENT) {
				return null;
			}
			HttpEntity body = response.getEntity();
			// The body is read completely here because the connection manager is shut down in
			// finally; a 204 with no entity yields an empty stream.
			byte[] data = body == null ? new byte[0] : EntityUtils.toByteArray(body);
			return new ByteArrayInputStream(data);
		} catch (IOException e) {
			Log.e(TAG, "post " + url + " failed: " + e);
			throw AppException.network(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
