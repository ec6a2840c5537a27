/*
 * Keeps bitmaps in a process-wide map of soft references, reached through a lazily created
 * singleton. add trims the map before it inserts once the map reaches maxCacheSize, and find
 * returns the bitmap, or null when the key is absent or its reference has been cleared. loadImage
 * only reports an empty URL to the given Handler. close drops the singleton, but the map is
 * static, so its entries remain for the next instance.
 */
package com.galdarix.internet.smartairV1.app.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 图片缓存管理类
 *          
 */
public class ImageCacheManager implements Closeable
{
	// Cache的处理结果
	public static int INERNET_ERROR = 0;
	public static int LOAD_ERROR = 1;
	public static int URL_ERROR = 2;
	public static int LOAD_SUCCESS = 3;

	// Cache存储的Hash映射表
	private static HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	// 单例对象
	private static ImageCacheManager mInstance = null;

	// 默认的缓存大小
	private static final int DEFAULT_CACHE_SIZE = 20;
	// 当前的缓存大小
	private int maxCacheSize = DEFAULT_CACHE_SIZE;

	/**
	 * 获取单例对象
	 * 
	 * @param context
	 * @return ImageCache
	 */
	public static ImageCacheManager getInstance(Context context)
	{
		// This first check takes no lock; syninit repeats the test while holding the class lock,
		// so the first caller to get the lock is the one that creates the instance.
		if (mInstance == null)
		{
			syninit();
		}

		return mInstance;
	}

	/**
	 * 通过同步锁实例化Cache
	 * 
	 */
	private static synchronized void syninit()
	{
		if (mInstance == null)
		{
			mInstance = new ImageCacheManager();
		}
	}

	/**
	 * 获取Cache的大小
	 * 
	 * @return int
	 */
	public int getMaxCacheSize()
	{
		return maxCacheSize;
	}

	/**
	 * 设置Cache的大小
	 * 
	 * @param maxCacheSize
	 */
	public void setMaxCacheSize(int maxCacheSize)
	{
		this.maxCacheSize = maxCacheSize;
	}

	/**
	 * 装载图片
	 * 
	 * @param url
	 * @param messageHandler
	 */
	public void loadImage(final String url, final Handler messageHandler)
	{
		if (TextUtils.isEmpty(url))
		{
			if (messageHandler != null)
			{
				// Result codes arrive as the what field of an empty Message, so a handler switches
				// on URL_ERROR and the other codes declared above.
				messageHandler.sendEmptyMessage(URL_ERROR);
			}
			return;
		}
	}

	/**
	 * 添加指定的key和bitmap到缓存
	 * 
	 * @param key
	 * @param bitmap
	 */
	public synchronized void add(String key, Bitmap bitmap)
	{
		// Once the map holds maxCacheSize entries, about half of them are removed first. With the
		// default of 20, ten entries go, picked in HashMap iteration order, which is neither
		// insertion order nor access order.
		int count = imageCache.size();
		// 清理缓存
		if (count >= maxCacheSize)
		{
			Iterator<String> iterator = imageCache.keySet().iterator();
			// maxCacheSize / 2 is integer division, so a size of 1 removes nothing. hasNext ends
			// the loop early when the map holds fewer entries than that half.
			for (int i = 0; i < maxCacheSize / 2 && iterator.hasNext(); i++)
			{
				iterator.next();
				iterator.remove();
			}
		}
		// A repeated key replaces its old reference. The bitmap is held only softly, so the
		// garbage collector may reclaim it when memory runs low.
		imageCache.put(key, new SoftReference<Bitmap>(bitmap));
	}

	/**
	 * 获取指定的bitmap
	 * 
	 * @param key
	 * @return Bitmap
	 */
	public synchronized Bitmap find(String key)
	{
		if (!TextUtils.isEmpty(key) && imageCache.containsKey(key))
		{
			SoftReference<Bitmap> drawable = imageCache.get(key);
			// The reference may already have been cleared by the garbage collector. In that case
			// this returns null even though the key is still in the map.
			return drawable.get();
		} else
		{
			return null;
		}
	}

	/**
	 * 关闭对象
	 * 
	 * @throw IOException
	 */
	@Override
	public void close() throws IOException
	{
		// Only the singleton is cleared. The static imageCache keeps its entries, and the next
		// getInstance builds a new manager with the default size.
		mInstance = null;
	}
}
