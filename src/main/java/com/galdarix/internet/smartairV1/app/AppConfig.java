/*
 * Keeps key/value settings in a properties file named "config" inside the app's private "config"
 * directory. Every get reads the whole file again, and every set or remove rewrites it. Each write
 * loads all properties, changes them, then stores the full set back. One shared instance is
 * created lazily and keeps the first Context it is given. A missing or unreadable file gives empty
 * Properties, so get(key) then returns null.
 */
package com.galdarix.internet.smartairV1.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 应用程序配置类：用于保存用户相关信息及设置
 */
public class AppConfig {

	/**
	 * Used both as the private directory name passed to getDir and as the file name inside that
	 * directory.
	 */
	private final static String APP_CONFIG = "config";
	
	public final static String CONF_COOKIE = "cookie";
	public static final String CONF_HTTPS_LOGIN = "perf_httpslogin";
	
	private Context mContext;
	private static AppConfig appConfig;
	
	/**
	 * Only the first call's context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static AppConfig getAppConfig(Context context)
	{
		if(appConfig == null)
		{
			appConfig = new AppConfig();
			appConfig.mContext = context;
		}	
		return appConfig;
	}
	public static SharedPreferences getSharedPreferences(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public String getCookie() {
		return get(CONF_COOKIE);
	}
	
	public String get(String key)
	{
		Properties props = get();
		return (props!=null)?props.getProperty(key):null;
	}
	/**
	 * Any read failure, including a file not yet created, is swallowed, so callers always get a
	 * non-null, possibly empty, Properties.
	 */
	public Properties get()
	{
		FileInputStream fis = null;
		Properties props = new Properties();
		try{
			//读取app_config目录下的config
			File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			fis = new FileInputStream(dirConf.getPath() + File.separator + APP_CONFIG);
			props.load(fis);
		}catch(Exception e)
		{
		}finally{
			try {
				fis.close();
			} catch (Exception e) {}
		}
		
		return props;
	}
	
	/**
	 * Replaces the entire file with p; callers pass the set merged from get() so keys they did not
	 * touch survive.
	 */
	private void setProps(Properties p)
	{
		FileOutputStream fos = null;
		try {
			//将Properties中的属性列表（键和元素对）写入config文件
			//保存到app_config目录下
			File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);//设置目录，如果不存在就创建
	        File conf = new File(dirConf, APP_CONFIG);//创建文件
	        fos = new FileOutputStream(conf);//输出流
			p.store(fos, null);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				fos.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * 设置配置项
	 * @param ps
	 */
	public void set(Properties ps)
	{
		// Merging into the loaded set is what keeps existing keys; storing ps alone would erase
		// every key it lacks.
		Properties props = get();
		props.putAll(ps);
		setProps(props);
	}
	
	/**
	 * 设置配置项
	 * @param key
	 * @param value
	 */
	public void set(String key, String value)
	{
		Properties props = get();
		props.setProperty(key, value);
		setProps(props);
	}
	
	/**
	 * 设置配置项
	 * @param map
	 */
	public void set(HashMap<String,String> map)
	{
		Properties props = get();
		for(Map.Entry<String, String> item : map.entrySet()){
			props.setProperty(item.getKey(), item.getValue());
		}
		setProps(props);
	}
	
	/**
	 * 移除配置项
	 * @param key
	 */
	public void remove(String... key)
	{
		// Keys not present are ignored, but the file is still rewritten.
		Properties props = get();
		for (String k : key) {
			props.remove(k);
		}
		setProps(props);
	}
}
