package com.galdarix.internet.smartairV1.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Pictures as Base64 text, for the feedback upload and download.
 */
public class ImageBase64 {

	/**
	 * The bytes of the file at filePath as Base64, or "" when it cannot be read.
	 */
	public static String GetImageBase64Str(String filePath) {
		InputStream in = null;
		try {
			in = new FileInputStream(filePath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return new String(Base64.encodeBase64(out.toByteArray()));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Decodes Base64 text into a bitmap; null when the text is null or not a picture.
	 */
	public static Bitmap stringtoBitmap(String b64) {
		if (b64 == null) {
			return null;
		}
		byte[] data = Base64.decodeBase64(b64.trim().getBytes());
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
