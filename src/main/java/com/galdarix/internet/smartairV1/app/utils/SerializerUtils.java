/*
 * Writes one object to a file with Java serialization and reads it back. The object and everything
 * it references must be Serializable.
 */
package com.galdarix.internet.smartairV1.app.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializerUtils {
	/**
	 * Every failure, including a non-serializable object or an unwritable file, is swallowed, so
	 * callers cannot tell whether the file was written.
	 */
	public static void serializerObject(Object obj, File dest) {
		ObjectOutputStream oos = null;
		try {
			FileOutputStream fos = new FileOutputStream(dest);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(obj);
		} catch (Exception e) {
		} finally {
			if (null != oos){
				try {
					oos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns the deserialized object, or null on any failure such as a missing file or unknown
	 * class. Callers cast the result.
	 */
	public static Object unSerializerObject(File source) {
		ObjectInputStream ois = null;
		try {
			FileInputStream fis = new FileInputStream(source);
			ois = new ObjectInputStream(fis);
			return ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != ois)
				try {
					ois.close();
				} catch (IOException e) {
				}
		}
		return null;
	}
}
