/*
 * Exposes a private SQLite database with a user table and a message table through a
 * ContentProvider. UriMatcher codes choose the table and tell whether a trailing numeric id
 * narrows the statement. query, insert, delete and update each switch on those codes and throw
 * IllegalArgumentException for any URI that does not match. Every write calls notifyChange, and
 * query registers its cursor on the request URI, so observers of these URIs learn of changes.
 */
package com.galdarix.internet.smartairV1.app.dao;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.itotem.loghandler.Log;

import java.util.HashMap;

/**
 * 消息对应的contentProvider，注意清理
 * 
 */
public class HaierProvider extends ContentProvider{

	//数据库名称
	public final static String DATABASE_NAME = "haier_message.db";
	//标识当前内容提供者
	public final static String AUTHORITY = "com.galdarix.internet.smartairV1.HaierProvider";
	
	//不同操作对象的常量标识
	private final static int MATCHER_USER = 1;
	private final static int MATCHER_USER_ID = 2;
	private final static int MATCHER_MESSAGE = 3;
	private final static int MATCHER_MESSAGE_ID = 4;
	
	//URI匹配器
	private static UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		matcher.addURI(AUTHORITY, "user", MATCHER_USER);
		matcher.addURI(AUTHORITY, "user/#", MATCHER_USER_ID);
		matcher.addURI(AUTHORITY, "message", MATCHER_MESSAGE);
		matcher.addURI(AUTHORITY, "message/#", MATCHER_MESSAGE_ID);
	}
	
	/**
	 * Creates both tables at schema version 1. onUpgrade drops and recreates them, so raising the
	 * version wipes every stored user and message.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * LOG标签
		 */
		private static final String TAG = "HaierProvider";
		
		public DatabaseHelper(Context context) {
			// SQLiteOpenHelper compares this version with the stored one when the database opens,
			// and that decides whether onCreate or onUpgrade runs.
			super(context, DATABASE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + User.TABAL_NAME + " (" + User._ID
					+ " INTEGER PRIMARY KEY," + User.USERNAME + " TEXT,"
					+ User.PASSWORD + " TEXT," + User.LASTLOGINTIME
					+ " INTEGER);");
			// A message row holds its content and time as text, its type and read flag as
			// integers, and the device MAC and sub-device id as text.
			db.execSQL("CREATE TABLE "+Message.TABAL_NAME+" ("+Message._ID+" INTEGER PRIMARY KEY ,"+
					Message.MESSAGECONTENT + " TEXT,"+Message.MESSAGETIME+
					" TEXT,"+Message.MESSAGETYPE+" INTEGER,"+Message.MESSAGEREAD+" INTEGER,"+
					Message.MAC+" TEXT,"+Message.SUBDEVID+" TEXT);");
		    Log.i(TAG, "db has been created");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion
					+ " to " + newVersion
					+ ", which will destroy all old data");
			// The tables are dropped before onCreate runs, so creating them again does not fail on
			// tables that already exist; all old rows are lost.
			db.execSQL("DROP TABLE IF EXISTS " + User.TABAL_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + Message.TABAL_NAME);
			onCreate(db);
		}
	}
	

	
	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Creating the helper does not open the file. The first getWritableDatabase call in a
		// later operation creates or upgrades the database.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Contract for the user table: its content URI, its MIME types, its column names, and a
	 * default sort by last login time with the newest first.
	 */
	public static final class User implements BaseColumns {

		public static final String TABAL_NAME = "user";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/user");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.haier.user";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.haier.user";
		public static final String DEFAULT_SORT_ORDER = User.LASTLOGINTIME
				+ " DESC"; // 默认排序
		
		public static final String USERNAME = "username";// 用户名
		public static final String PASSWORD = "password";
		public static final String LASTLOGINTIME = "lastlogintime";// 最后登录时间
	}
	
	/**
	 * Contract for the message table. Its columns are _ID from BaseColumns plus the uppercase
	 * names declared below.
	 */
	public static final class Message implements BaseColumns{
		
		public static final String TABAL_NAME = "message";
		
		public static final Uri CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/" +TABAL_NAME);
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.haier.message";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.haier.message";
		
		public static final String DEFAULT_SORT_ORDER = "modified DESC";//默认排序
		public static final String MESSAGECONTENT = "MESSAGECONTENT";
		public static final String MESSAGETYPE = "MESSAGETYPE";
		public static final String MESSAGETIME = "MESSAGETIME";
		public static final String MESSAGEREAD = "MESSAGEREAD";
		public static final String MAC = "MAC";
		public static final String SUBDEVID = "SUBDEVID";
	}
	
	/**
	 * Maps each column name to itself. SQLiteQueryBuilder uses it to resolve projections, so a
	 * projection naming a column that is absent from the map is rejected.
	 */
	private static final HashMap<String, String> sUserProjectionMap;

	static {
		sUserProjectionMap = new HashMap<String, String>();
		sUserProjectionMap.put(User._ID, User._ID);
		sUserProjectionMap.put(User.USERNAME, User.USERNAME);
		sUserProjectionMap.put(User.PASSWORD, User.PASSWORD);
		sUserProjectionMap.put(User.LASTLOGINTIME, User.LASTLOGINTIME);
	}
	
	/**
	 * Applies the same identity mapping to the message columns, so a new message column also needs
	 * an entry here before callers can select it.
	 */
	private static final HashMap<String, String> sMessageProjectionMap;
	
	static {
	    sMessageProjectionMap = new HashMap<String, String>();
	    sMessageProjectionMap.put(Message._ID, Message._ID);
	    sMessageProjectionMap.put(Message.MESSAGECONTENT, Message.MESSAGECONTENT);
	    sMessageProjectionMap.put(Message.MESSAGETYPE, Message.MESSAGETYPE);
	    sMessageProjectionMap.put(Message.MESSAGEREAD, Message.MESSAGEREAD);
	    sMessageProjectionMap.put(Message.MESSAGETIME, Message.MESSAGETIME);
	    sMessageProjectionMap.put(Message.MAC, Message.MAC);
	    sMessageProjectionMap.put(Message.SUBDEVID, Message.SUBDEVID);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// A writable handle is opened even for reads, so the first query can create or upgrade the
		// database.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		Cursor c;

		switch (matcher.match(uri)) {
		case MATCHER_USER: {
			qb.setTables(User.TABAL_NAME);
			qb.setProjectionMap(sUserProjectionMap);
			// The user list is capped with the limit "3": at most three rows, in the caller's
			// sortOrder, or in no defined order when sortOrder is null.
			c = qb.query(db, projection, selection, selectionArgs, null, null,
					sortOrder, "3"); // 最多只拿前3条记录
			break;
		}

		case MATCHER_USER_ID: {
			qb.setTables(User.TABAL_NAME);
			qb.setProjectionMap(sUserProjectionMap);
			// Add the ID to the original query
			qb.appendWhere(User._ID + "=" + uri.getPathSegments().get(1));
			c = qb.query(db, projection, selection, selectionArgs, null, null,
					sortOrder);

			break;
		}
		case MATCHER_MESSAGE:{
			qb.setTables(Message.TABAL_NAME);
			qb.setProjectionMap(sMessageProjectionMap);
			// Message list queries have no row limit, unlike the user list query.
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		}
		case MATCHER_MESSAGE_ID:{
			qb.setTables(Message.TABAL_NAME);
			qb.setProjectionMap(sMessageProjectionMap);
			qb.appendWhere(Message._ID + "=" + uri.getPathSegments().get(1));
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		}
		default:
			throw new IllegalArgumentException("无法匹配的URI: " + uri);
		}

		// Registering the request URI lets the notifyChange calls from insert, delete and update
		// reach this cursor's observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Returns the directory MIME type for table URIs and the item type for id URIs; message/3, for
	 * example, gives vnd.android.cursor.item/vnd.haier.message.
	 */
	public String getType(Uri uri) {

		String type;
		switch (matcher.match(uri)) {
		case MATCHER_USER:
			type = User.CONTENT_TYPE;
			break;

		case MATCHER_USER_ID:
			type = User.CONTENT_ITEM_TYPE;
			break;
		case MATCHER_MESSAGE:
			type = Message.CONTENT_TYPE;
			break;
		case MATCHER_MESSAGE_ID:
			type = Message.CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return type;
	}

	public Uri insert(Uri uri, ContentValues initialValues) {
		// Validate the requested uri
		ContentValues values;
		if (initialValues != null) {
			// The values are copied, so adding a timestamp below leaves the caller's ContentValues
			// unchanged.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		long rowId;
		Long now = Long.valueOf(System.currentTimeMillis());
		// Open a database to insert a new record
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Uri insertUri;
		switch (matcher.match(uri)) {
		case MATCHER_USER:{
			// A user row without an explicit last login time gets the current time in epoch
			// milliseconds.
			if (values.containsKey(User.LASTLOGINTIME) == false) {
				values.put(User.LASTLOGINTIME, now);
			}
			// USERNAME is the null-column hack, so an empty ContentValues still inserts a row,
			// with a null username.
			rowId = db.insert(User.TABAL_NAME, User.USERNAME, values);
			// When the insert fails, rowId is -1 and the returned URI ends in /-1.
			insertUri = ContentUris.withAppendedId(User.CONTENT_URI, rowId);
			break;
		}
		case MATCHER_MESSAGE:{
			rowId = db.insert(Message.TABAL_NAME, Message.MESSAGECONTENT,values);
			insertUri = ContentUris.withAppendedId(Message.CONTENT_URI,rowId);
			break;
		}
		// Id URIs such as user/4 are not accepted for insert and end up in this branch.
		default:
			throw new IllegalArgumentException("无法匹配的URI: " + uri);
		}
		
		// Observers are notified with the new row's URI, not the table URI.
		getContext().getContentResolver().notifyChange(insertUri, null);
		return insertUri;
	}

	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String finalWhere;

		int count;

		switch (matcher.match(uri)) {
		case MATCHER_USER: {
			// A null where clause on the table URI deletes every user row.
			count = db.delete(User.TABAL_NAME, where, whereArgs);
			break;
		}

		case MATCHER_USER_ID: {
			String userId = uri.getPathSegments().get(1);
			// The id condition is joined with any caller condition: user/2 with where "username=?"
			// becomes _id=2 AND (username=?). whereArgs bind only the placeholders in the caller's
			// part.
			finalWhere = User._ID + "=" + userId;
			// If there were additional selection criteria, append them to the
			// final
			// WHERE clause
			if (!TextUtils.isEmpty(where)) {
				finalWhere = finalWhere + " AND (" + where + ")";
			}

			count = db.delete(User.TABAL_NAME, finalWhere, whereArgs);
			break;

		}
		case MATCHER_MESSAGE:{
			count = db.delete(Message.TABAL_NAME, where, whereArgs);
			break;
		}
		case MATCHER_MESSAGE_ID:{
			String messageId = uri.getPathSegments().get(1);
			finalWhere = Message._ID + "=" + messageId;
			if (!TextUtils.isEmpty(where)) {
				finalWhere = finalWhere + " AND (" + where + ")";
			}
			count = db.delete(Message.TABAL_NAME, finalWhere, whereArgs);
			break;
		}
		default:
			throw new IllegalArgumentException("无法匹配的URI: " + uri);
		}

		// The notification is sent to the request URI even when count is zero.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		String finalWhere;
		switch (matcher.match(uri)) {
		case MATCHER_USER: {
			// A null where clause on the table URI updates every user row.
			count = db.update(User.TABAL_NAME, values, where, whereArgs);
			break;
		}

		case MATCHER_USER_ID: {
			String userId = uri.getPathSegments().get(1);
			// The id narrowing follows the same pattern as delete: _id equals the path segment,
			// ANDed with the caller's where clause when that clause is not empty.
			finalWhere = User._ID + "=" + userId;
			if (!TextUtils.isEmpty(where)) {
				finalWhere = finalWhere + " AND (" + where + ")";
			}
			count = db.update(User.TABAL_NAME, values, finalWhere, whereArgs);
			break;
		}
		case MATCHER_MESSAGE:{
			count = db.update(Message.TABAL_NAME, values, where, whereArgs);
			break;
		}
		case MATCHER_MESSAGE_ID:{
			String messageId = uri.getPathSegments().get(1);
			finalWhere = Message._ID + "=" + messageId;
			if (!TextUtils.isEmpty(where)) {
				finalWhere = finalWhere + " AND (" + where + ")";
			}
			count = db.update(Message.TABAL_NAME, values, finalWhere, whereArgs);
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

}
