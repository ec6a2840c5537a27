package com.galdarix.internet.smartairV1;

import java.lang.reflect.Field;

import org.junit.After;

import android.support.v4.content.LocalBroadcastManager;

import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;

/**
 * One process holds one Application, but Robolectric makes a new one for each test while the
 * support library's LocalBroadcastManager keeps its first instance in a static field: drop it after
 * each test so that the next test's application gets its own. SharedPreferencesUtil keeps the
 * first application's preferences in static fields the same way.
 */
public abstract class AppTestBase {

	@After
	public void dropLocalBroadcastManager() throws Exception {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		for (String name : new String[] { "saveInfo", "saveEditor" }) {
			Field field = SharedPreferencesUtil.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}
}
