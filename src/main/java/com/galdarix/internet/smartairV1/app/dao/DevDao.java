/*
 * Stores, for each alias, an ordered list of sub-device ids and group ids in a table named "mac_"
 * plus that alias. save replaces the whole table with the given list and tags each row TYPE_DEV or
 * TYPE_GROUP. findAll reads the rows back in insertion order as {logic_id, type} pairs. Each call
 * opens its own database handle from the shared helper and closes it before returning.
 */
package com.galdarix.internet.smartairV1.app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * 子设备和组在底座对应表中的存取类
 *
 */
public class DevDao {
	
	private static final  String TAG = "DevDao";
	private SQLiteOpenHelper helper;
	//item的类型是dev
	public static final int TYPE_DEV = 0;
	//item的类型是组
	public static final int TYPE_GROUP = 1;
	
	public DevDao(Context context,String dbName,List<String> aliases){
		helper = new MySQLiteOpenHelper(context, dbName, aliases);
	}
	
	/**
	 * 传入底座对应的别名，清空这张表
	 * @param alias
	 */
	public void delTable(String alias){
		// The table name is "mac_" plus the alias, joined straight into the SQL text, so the alias
		// must form a valid table identifier.
		alias = "mac_" + alias;
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("delete from "+ alias);
		db.close();
	}
	
	/**
	 * 保存列表的所有成员
	 * @return void
	 */
	public  void save(List datas,String alias){
		alias = "mac_" + alias;
		Log.i(TAG, datas.toString());
		SQLiteDatabase db = helper.getWritableDatabase();
		// Clearing the table first makes save a full replacement: afterwards the table holds
		// exactly the DevStInfo and Group elements of datas, in list order.
		db.execSQL("delete from "+ alias);
		String id;
		int type;
		// Elements that are neither DevStInfo nor Group are skipped without any error. Rows are
		// inserted one at a time in list order.
		for (Object object : datas) {
			if(object instanceof DevStInfo){
				id = ((DevStInfo)object).subId;
				type = TYPE_DEV;
				ContentValues values = new ContentValues();
				values.put("logic_id", id);
				values.put("type", type);
				db.insert(alias, null, values);
			}else if(object instanceof Group){
				id = ((Group)object).getId();
				type = TYPE_GROUP;
				ContentValues values = new ContentValues();
				values.put("logic_id", id);
				values.put("type", type);
				db.insert(alias, null, values);
			}
		}
		
		db.close();
	}
	
	/**
	 * 返回list支持随机访问，
	 * @param alias
	 * @return 
	 */
	public  ArrayList<Object[]> findAll(String alias){
		
		alias = "mac_" + alias;
		SQLiteDatabase db = helper.getReadableDatabase();
		
		String[] columns = {"_id","logic_id","type"};
		
		Cursor cursor = null;
		try {
			// Ordering by _id returns the rows in the order that save inserted them.
			cursor = db.query(alias, columns, null, null, null, null,"_id");
		} catch (SQLiteException e) {
			//说明表格不存在，先将表格建了
			String sql = "CREATE TABLE "+ alias + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, logic_id TEXT )";
			// A failed query is taken to mean the table is missing. The table is created with _id,
			// type and logic_id columns, and then findAll is called again.
			db.execSQL(sql);
			// The recursive call's result is not used. This call carries on with a null cursor and
			// returns an empty list, and split("_")[1] gives back the whole alias only if the
			// alias contains no underscore.
			findAll(alias.split("_")[1]);
		}
		
		//对拿到的数据进行处理
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		String id;
		int type;
		while (cursor!=null && cursor.moveToNext()) {
			id = cursor.getString(1);
			type = cursor.getInt(2);
			// Each entry is a two-element array: the logic_id as a String and the type as an
			// Integer, matching TYPE_DEV or TYPE_GROUP as written by save.
			list.add(new Object[]{id,type});
			Log.i(TAG, "item的id是： "+id+"item类型是： "+type);
		}
		if(cursor != null)
			cursor.close();
		db.close();
		
		return list;
	}
	
	

}
