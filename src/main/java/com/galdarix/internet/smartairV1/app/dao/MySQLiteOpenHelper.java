/*
 * Opens a SQLite database at version 1 and, on first creation, makes one table per entry of the
 * given list. Each table is named "mac_" plus the entry and holds an autoincrement _id, an integer
 * type and a text logic_id.
 */
package com.galdarix.internet.smartairV1.app.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {

	private Context context;
	private String dbName;
	private List<String> tableNames;
	public MySQLiteOpenHelper(Context context, String name,
			List<String> tableNames) {
		super(context, name, null, 1);
		this.context=context;
		dbName=name;
		this.tableNames=tableNames;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String deviceMac : this.tableNames) {
			// The entry goes unquoted into the statement, so each one must form a valid SQL
			// identifier after the prefix.
			String currentTable = "mac_" + deviceMac;
			String sql = "CREATE TABLE " + currentTable
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, logic_id TEXT )";
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
	}

}
