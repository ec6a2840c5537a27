/*
 * Reads province and city lookups from a prebuilt SQLite file at the static path. Each call opens
 * the file read-only and closes it before returning. getProvince lists every province, getCity
 * lists the cities of one province, getCityNameById maps a city id to its name, and
 * selectCityByCityName fills a City with its id, province id and province name. When nothing
 * matches, the lists come back empty, the name lookup returns null, and the City keeps its initial
 * field values.
 */
package com.galdarix.internet.smartairV1.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galdarix.internet.smartairV1.app.bean.City;
import com.galdarix.internet.smartairV1.app.bean.Province;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市列表，读取haiercity.db
 *
 */
public class HaierCityDao {
	
	private static String TAG = "HaierCityDao";
	private final static String HAIER_CITY_DAO = "HaierCityDao";
	/** AppContext points it at the copy in the app's own files directory. */
	public static String path ="/data/data/com.galdarix.internet.smartairV1/files/haiercity.db";

	/**
	 * 获得所有省份
	 * @return
	 */
	public static List<Province> getProvince(){
		List<Province> provinces = new ArrayList<Province>() ;
		// openDatabase throws when the file at path cannot be opened, so the database copy must be
		// in place before any of these methods is called.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		if(db.isOpen()){
			//第一步实例化cursor
			Cursor cursor = null;
			String sql = "SELECT * FROM PROVINCE";
			// The finally block closes the cursor even if reading a row throws; the exception then
			// passes on to the caller.
			try {
				cursor = db.rawQuery(sql, null);
				while (cursor !=null && cursor.moveToNext()) {
					Province province = new Province();
					// Columns are looked up by name, so the order of columns in SELECT * does not
					// matter. A name missing from the table gives index -1, and the read then
					// fails.
					province.provinceId = cursor.getInt(cursor.getColumnIndex("PROVINCEID"));
					province.provinceName = cursor.getString(cursor.getColumnIndex("PROVINCENAME"));
					provinces.add(province);
				}
			} finally{
				if(cursor != null){
					try {
						cursor.close();
						Log.i(HAIER_CITY_DAO, "getProvince cursor is close");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		db.close();
		return provinces;
	}
	
	/**
	 * 根据省份获取所有城市
	 * @param provinceId
	 * @return
	 */
	public static List<City> getCity(Integer provinceId){
		List<City> citys = new ArrayList<City>() ;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		if(db.isOpen()){
			//第一步实例化cursor
			Cursor cursor = null;
			String sql = "SELECT * FROM CITY WHERE PROVINCEID=?";
			try {
				Log.i(HAIER_CITY_DAO, ""+provinceId);
				// The province id is passed as a bound argument and is not joined into the SQL
				// text.
				cursor = db.rawQuery(sql, new String[]{provinceId.toString()});
				while (cursor !=null && cursor.moveToNext()) {
					City city = new City();
					city.cityId = cursor.getInt(cursor.getColumnIndex("CITYID"));
					city.cityName = cursor.getString(cursor.getColumnIndex("CITYNAME"));
					city.provinceId = cursor.getInt(cursor.getColumnIndex("PROVINCEID"));
					citys.add(city);
				}
			} finally{
				if(cursor != null){
					try {
						cursor.close();
						Log.i(HAIER_CITY_DAO, "getCity cursor is close");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		db.close();
		return citys;
	}
	
	/**
	 * 根据cityid查找对应的cityname
	 * @param id
	 * @return
	 */
	public static String getCityNameById(String id){
		
		String result = null;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		if(db.isOpen()){
			//第一步实例化cursor
			Cursor cursor = null;
			String sql = "SELECT CITYNAME FROM CITY WHERE CITYID=?";
			try {
				cursor = db.rawQuery(sql, new String[]{id});
				// Only the first matching row is read. When no row matches, result stays null.
				if(cursor.moveToFirst()){
					
					result = cursor.getString(cursor.getColumnIndex("CITYNAME"));
				}
			} finally{
				if(cursor != null){
					try {
						cursor.close();
						Log.i(HAIER_CITY_DAO, "getCityNameById cursor is close");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		db.close();
		return result;
		
	}
	
	public static City selectCityByCityName(String cityName) {
		City city = new City();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path,null,SQLiteDatabase.OPEN_READONLY);
		if (db.isOpen()) {
			String sql = "SELECT * FROM CITY WHERE CITYNAME=?";
			Cursor cursor = db.rawQuery(sql, new String[]{cityName});
			// When several rows share the name, the last one wins. When none match, the City keeps
			// the initial values its constructor gave it.
			while(cursor.moveToNext()) {
				// CITYID and PROVINCEID are read as strings and then parsed, so a value that is
				// not numeric throws NumberFormatException.
				city.cityId = Integer.parseInt(cursor.getString(cursor.getColumnIndex("CITYID")));
				city.cityName = cityName;
				city.provinceId = Integer.parseInt(cursor.getString(cursor.getColumnIndex("PROVINCEID")));
			}
			cursor.close();
			String sql2 = "SELECT PROVINCENAME FROM PROVINCE WHERE PROVINCEID=?";
			// The province lookup runs even when no city matched, using whatever provinceId the
			// new City started with.
			Cursor cursor2 = db.rawQuery(sql2,new String[]{city.provinceId+""});
			while (cursor2.moveToNext()) {
				city.provinceName = cursor2.getString(cursor2.getColumnIndex("PROVINCENAME"));
			}
			cursor2.close();
		}
		db.close();
		Log.i(TAG, "city: "+city);
		return city;
	}
}
