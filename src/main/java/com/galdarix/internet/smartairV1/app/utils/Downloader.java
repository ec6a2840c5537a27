package com.galdarix.internet.smartairV1.app.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update package into the app's cache directory and reports to the handler:
 * what=0 with Bundle int "totalLen" once the length is known, what=1 with Bundle int
 * "totalFinish" as bytes arrive, and what=2 with the finished File in obj. After pause() the
 * download stops and what=2 is not sent.
 */
public class Downloader {
	/** On Android the app's cache directory. */
	private static final String DIR = System.getProperty("java.io.tmpdir");
	private static final String FILE_NAME = "update.apk";

	private String url;
	private Handler handler;
	private volatile boolean paused;

	public Downloader(String url, Handler handler) {
		this.url = url;
		this.handler = handler;
	}

	/**
	 * Blocks until the download ends, so call it off the UI thread.
	 */
	public void download() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		InputStream in = null;
		OutputStream out = null;
		try {
			int totalLen = conn.getContentLength();
			send(0, "totalLen", totalLen);

			File dir = new File(DIR);
			dir.mkdirs();
			File file = new File(dir, FILE_NAME);
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int len;
			int totalFinish = 0;
			while (!paused && (len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				totalFinish += len;
				send(1, "totalFinish", totalFinish);
			}
			out.close();
			out = null;
			if (!paused) {
				handler.obtainMessage(2, file).sendToTarget();
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			conn.disconnect();
		}
	}

	public void pause() {
		paused = true;
	}

	private void send(int what, String key, int value) {
		Message msg = handler.obtainMessage(what);
		Bundle data = new Bundle();
		data.putInt(key, value);
		msg.setData(data);
		msg.sendToTarget();
	}
}
