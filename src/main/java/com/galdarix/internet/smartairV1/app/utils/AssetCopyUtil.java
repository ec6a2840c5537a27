/*
 * Copies a file from the app's assets into its private files directory under a new name and
 * returns whether the copy finished.
 */
package com.galdarix.internet.smartairV1.app.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.itotem.loghandler.Log;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 将Asset目录中的文件拷贝至应用私有文件目录
 * 
 */
public class AssetCopyUtil {

	/**
	 * 将Asset目录中的文件拷贝至应用私有文件目录下,指定名字为destFilename
	 * 
	 * @param srcFilename
	 *            原文件名 (包含扩展名) eg: test.txt
	 * @param destFilename
	 *            目标文件名 (包含扩展名)
	 * @return 拷贝成功返回true,否则返回false
	 */
	public static boolean copyFile(Context context, String srcFilename,
			String destFilename) {
		try {

			Log.e("AssetCopyUtil", "Begin Copy");
			FileOutputStream fos = context.openFileOutput(destFilename,
					Context.MODE_PRIVATE);

			AssetManager am = context.getAssets();
			InputStream is = am.open(srcFilename);
			int len = 0;
			byte[] buffer = new byte[1024];

			// Copies in 1024-byte chunks until read returns -1; openFileOutput in MODE_PRIVATE
			// replaces any existing file with that name.
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.flush();
			fos.close();
			is.close();

			Log.e("AssetCopyUtil", "end Copy");
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}
}
