/*
 * Opens the SQLite database netcam.db through one shared helper and creates its device and message
 * tables when the file is first made. DeviceDao and MessageDao both take their connections from
 * getInstance, so they share one helper and one database.
 */
package hsl.p2pipcam.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "netcam.db";
	private static final int DB_VERSION = 1;


	/** 设备表 */
	private static final String CREATE_DEVICE_TABLE_SQL = "CREATE TABLE "
			+ TABLE.DEVICE_TABLE + "(" + DeviceColumn.ID
			+ " INTEGER PRIMARY KEY," + DeviceColumn.DID + " TEXT,"
			+ DeviceColumn.NAME + " TEXT," + DeviceColumn.PASSWD + " TEXT,"
			+ DeviceColumn.USERNAME + " TEXT," + DeviceColumn.IP + " TEXT,"
			+ DeviceColumn.PORT + " TEXT," + DeviceColumn.TYPE + " TEXT,"
			+ DeviceColumn.MAC + " TEXT" + " )";

	/** 告警信息存储表 */
	private static final String CREATE_MESSAGE_TABLE_SQL = "CREATE TABLE "
			+ TABLE.MESSAGE_TABLE + "(" + MessageColumn.ID
			+ " INTEGER PRIMARY KEY," + MessageColumn.DID + " TEXT,"
			+ MessageColumn.MESSAGE + " TEXT," + MessageColumn.MSG_TYPE
			+ " TEXT," + MessageColumn.PATH + " TEXT,"
			+ MessageColumn.DEVICE_NAME + " TEXT," + MessageColumn.ALARM_TYPE
			+ " TEXT," + MessageColumn.TIME + " TEXT )";

	/**
	 * Table names used by the CREATE statements above and by both DAOs in every query they run.
	 */
	public interface TABLE {
		/** 设备数据表 */
		public final static String DEVICE_TABLE = "device";

		/** 消息存储表 */
		public final static String MESSAGE_TABLE = "message";
	}

	private static DatabaseHelper mInstance;

	/**
	 * Synchronized so two threads can't build two helpers; the first Context passed is the one
	 * kept, and later ones are ignored.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DatabaseHelper(context);
		}
		return mInstance;
	}

	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file does not yet exist. Every column but
	 * _id is TEXT, including port and type, which DeviceDao reads back with getInt.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_DEVICE_TABLE_SQL);
		db.execSQL(CREATE_MESSAGE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
