/*
 * Abstract Serializable root type for these beans, with a shared UTF-8 charset name.
 */
package com.galdarix.internet.smartairV1.app.bean;

import java.io.Serializable;

/**
 * 基类
 *
 */
public abstract class Base implements Serializable {
	
	public final static String UTF8 = "UTF-8";

}
