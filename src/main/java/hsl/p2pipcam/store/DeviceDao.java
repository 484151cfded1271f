/*
 * Stores and reads device records in the device table of the shared database. Writes map a
 * DeviceModel onto the names in DeviceColumn. saveDevice fills in the model's id from the insert,
 * and updateDevice later matches on that id, while the name, password and delete calls match on
 * did. queryDevices and isExistDevice read back through a cursor, using the small getString,
 * getInt and getLong helpers to look columns up by name.
 */
package hsl.p2pipcam.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.store.DatabaseHelper.TABLE;

import java.util.ArrayList;
import java.util.List;

public class DeviceDao {
	private DatabaseHelper helper;
	private static DeviceDao instance;
	private Context context;

	/**
	 * Public, so callers can build their own instance; every instance still shares the helper from
	 * DatabaseHelper.getInstance.
	 */
	public DeviceDao(Context context) {
		helper = DatabaseHelper.getInstance(context);
		this.context = context;
	}

	/**
	 * Lazily creates one shared instance; the first context given is kept, and later arguments are
	 * ignored.
	 */
	public static DeviceDao getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceDao(context);
		}
		return instance;
	}

	public void saveDevice(DeviceModel info) {
		ContentValues values = new ContentValues();
		values.put(DeviceColumn.DID, info.getDevID());
		values.put(DeviceColumn.NAME, info.getDevName());
		values.put(DeviceColumn.MAC, info.getDevMac());
		values.put(DeviceColumn.PASSWD, info.getPassword());
		values.put(DeviceColumn.USERNAME, info.getUsername());
		values.put(DeviceColumn.IP, info.getDevIP());
		values.put(DeviceColumn.TYPE, info.getDeviceType());
		values.put(DeviceColumn.PORT, info.getPort());
		SQLiteDatabase database = helper.getWritableDatabase();
		// insert returns the new row id, or -1 if the row could not be written; the cast to int
		// and setId pass either value into the model.
		int id = (int) database.insert(TABLE.DEVICE_TABLE, null, values);
		info.setId(id);
	}

	/**
	 * Rewrites every column of the row whose _id equals info.getId(), so the model must come from
	 * saveDevice or queryDevices; no row changes if the id is unknown.
	 */
	public void updateDevice(DeviceModel info) {
		ContentValues values = new ContentValues();
		values.put(DeviceColumn.DID, info.getDevID());
		values.put(DeviceColumn.NAME, info.getDevName());
		values.put(DeviceColumn.MAC, info.getDevMac());
		values.put(DeviceColumn.PASSWD, info.getPassword());
		values.put(DeviceColumn.USERNAME, info.getUsername());
		values.put(DeviceColumn.IP, info.getDevIP());
		values.put(DeviceColumn.TYPE, info.getDeviceType());
		values.put(DeviceColumn.PORT, info.getPort());
		SQLiteDatabase database = helper.getWritableDatabase();
		database.update(TABLE.DEVICE_TABLE, values, DeviceColumn.ID
				+ " = ?", new String[] { String.valueOf(info.getId()) });
	}

	/**
	 * Matches on did rather than _id, so every row with that did gets the new name; an unknown did
	 * changes nothing.
	 */
	public void updateDeviceName(String did, String devName) {
		ContentValues values = new ContentValues();
		values.put(DeviceColumn.NAME, devName);
		SQLiteDatabase database = helper.getWritableDatabase();
		database.update(TABLE.DEVICE_TABLE, values,  DeviceColumn.DID
				+ " = ?", new String[] {  did });
	}

	/**
	 * Changes only the username and password columns, for all rows with that did.
	 */
	public void updateDevicePasswd(String did, String userName, String passwd){
		ContentValues values = new ContentValues();
		values.put(DeviceColumn.USERNAME, userName);
		values.put(DeviceColumn.PASSWD, passwd);
		SQLiteDatabase database = helper.getWritableDatabase();
		database.update(TABLE.DEVICE_TABLE, values, DeviceColumn.DID
				+ " = ?", new String[] {  did });
	}

	/**
	 * Reads the whole table; an empty table gives an empty list, never null. type and port sit in
	 * TEXT columns and are read with getInt, so a port saved as 8080 is stored as text and comes
	 * back as 8080.
	 */
	public List<DeviceModel> queryDevices() {
		List<DeviceModel> infos = new ArrayList<DeviceModel>();
		String sql = "select * from " + TABLE.DEVICE_TABLE;
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			DeviceModel info = new DeviceModel();
			info.setId(getInt(cursor, DeviceColumn.ID));
			info.setDeviceType(getInt(cursor, DeviceColumn.TYPE));
			info.setDevID(getString(cursor, DeviceColumn.DID));
			info.setDevName(getString(cursor, DeviceColumn.NAME));
			info.setDevIP(getString(cursor, DeviceColumn.IP));
			info.setDevMac(getString(cursor, DeviceColumn.MAC));
			info.setPort(getInt(cursor, DeviceColumn.PORT));
			info.setUsername(getString(cursor, DeviceColumn.USERNAME));
			info.setPassword(getString(cursor, DeviceColumn.PASSWD));
			infos.add(info);
		}
		cursor.close();
		return infos;
	}

	/**
	 * Removes every row with the given did; that device's message rows are in the other table and
	 * are cleared by MessageDao.deleteDeviceMessage.
	 */
	public void deleteDevice(String devId) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.delete(TABLE.DEVICE_TABLE, DeviceColumn.DID + " = ?",
				new String[] { devId });
	}

	public boolean isExistDevice(String did) {
		boolean isExist = false;
		String sql = "select * from " + TABLE.DEVICE_TABLE + " where "
				+ DeviceColumn.DID
				+ " = ?";
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery(sql, new String[] { did });
		// True when at least one row has the did, so a did stored twice still counts as existing.
		long count = cursor.getCount();
		if (count > 0) {
			isExist = true;
		}
		cursor.close();
		return isExist;
	}

	/**
	 * getColumnIndex returns -1 for a name not in the result, so the cursor must come from a
	 * select * over the device table.
	 */
	public String getString(Cursor cursor, String param) {
		return cursor.getString(cursor.getColumnIndex(param));
	}

	public int getInt(Cursor cursor, String param) {
		return cursor.getInt(cursor.getColumnIndex(param));
	}

	public long getLong(Cursor cursor, String param) {
		return cursor.getLong(cursor.getColumnIndex(param));
	}
}
