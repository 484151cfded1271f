/*
 * Stores alarm messages in the message table and reads them back per did. saveMessage returns the
 * new _id, which deleteMessage and setPicturePath later match on; the queries and
 * deleteDeviceMessage match on did instead. Rows with msg_type 1 are counted as pictures and rows
 * with 2 as videos. queryMessage decodes a Bitmap from the stored path for every row whose type is
 * not 2.
 */
package hsl.p2pipcam.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.store.DatabaseHelper.TABLE;
import hsl.p2pipcam.util.FileHelper;

import java.util.ArrayList;
import java.util.List;

public class MessageDao {
	private DatabaseHelper helper;
	private static MessageDao instance;
	private Context context;

	public MessageDao(Context context) {
		helper = DatabaseHelper.getInstance(context);
		this.context = context;
	}

	/**
	 * Lazily creates one shared instance, keeping the first context given.
	 */
	public static MessageDao getInstance(Context context) {
		if (instance == null) {
			instance = new MessageDao(context);
		}
		return instance;
	}

	/**
	 * Returns the row id from insert, or -1 if the insert failed, cast to int.
	 */
	public int saveMessage(MessageModel info) {

		ContentValues values = new ContentValues();
		values.put(MessageColumn.DID, info.getDid());
		values.put(MessageColumn.MESSAGE, info.getMessage());
		values.put(MessageColumn.MSG_TYPE, info.getMsgType());
		values.put(MessageColumn.PATH, info.getPath());
		values.put(MessageColumn.TIME, info.getTime());
		values.put(MessageColumn.ALARM_TYPE, info.getAlarmType());
		values.put(MessageColumn.DEVICE_NAME, info.getDeviceName());
		SQLiteDatabase database = helper.getWritableDatabase();
		int id = (int) database.insert(TABLE.MESSAGE_TABLE, null, values);
		return id;
	}

	/**
	 * 根据ID删除记录
	 * @param _id 主键
	 * @return 是否删除成功
	 */
	public boolean deleteMessage(int _id) {
		// delete returns the number of rows removed; _id is the primary key, so this is 0 or 1,
		// and true means exactly one row went.
		SQLiteDatabase database = helper.getWritableDatabase();
		long result = database.delete(TABLE.MESSAGE_TABLE, MessageColumn.ID
				+ " = ?", new String[] { String.valueOf(_id) });
		return result > 0;
	}

	/**
	 * 根据设备ID删除记录
	 * @param devId 设备ID
	 */
	public void deleteDeviceMessage(String devId) {
		// Clears every message row for the did; nothing is returned, so the caller can't tell
		// whether any rows were removed.
		SQLiteDatabase database = helper.getWritableDatabase();
		database.delete(TABLE.MESSAGE_TABLE, MessageColumn.DID + " = ?",
				new String[] { devId });
	}
	/**
	 * An empty list, never null, comes back when the did has no rows.
	 */
	public List<MessageModel> queryMessage(String did) {  //查询
		List<MessageModel> infos = new ArrayList<MessageModel>();
		String sql = "select * from " + TABLE.MESSAGE_TABLE + " where "
				+ MessageColumn.DID
				+ " = ?";
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery(sql, new String[] { did });
		while (cursor.moveToNext()) {
			MessageModel info = new MessageModel();
			info.setId(getInt(cursor, MessageColumn.ID));
			info.setAlarmType(getInt(cursor, MessageColumn.ALARM_TYPE));
			info.setDeviceName(getString(cursor, MessageColumn.DEVICE_NAME));
			info.setDid(getString(cursor, MessageColumn.DID));
			info.setTime(getLong(cursor, MessageColumn.TIME));
			info.setMsgType(getInt(cursor, MessageColumn.MSG_TYPE));
			info.setMessage(getString(cursor, MessageColumn.MESSAGE));
			String path = getString(cursor, MessageColumn.PATH);
			info.setPath(path);
			// Type 2 rows, the ones getVideoCount counts, get no Bitmap; every other type decodes
			// the image at path, once per row, on the calling thread.
			if(info.getMsgType() != 2) {
				Bitmap bitmap = FileHelper.decodeImage(path);
				info.setBitmap(bitmap);
			}
			infos.add(info);
		}
		cursor.close();
		return infos;
	}

	/**
	 * Counts rows with msg_type 1 for the did by loading the matching rows and reading the
	 * cursor's count.
	 */
	public int getPictureCount(String did) { //图片
		String sql = "select * from " + TABLE.MESSAGE_TABLE + " where "
				+ MessageColumn.DID
				+ " = ? and msg_type = 1";
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery(sql, new String[] { did });
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Replaces only the path of the row with this _id, such as the id saveMessage returned; an
	 * unknown id changes nothing.
	 */
	public void setPicturePath(int _id,String filePath){
		ContentValues values = new ContentValues();
		values.put(MessageColumn.PATH, filePath);
		SQLiteDatabase database = helper.getWritableDatabase();
		database.update(TABLE.MESSAGE_TABLE, values, MessageColumn.ID
				+ " = ?", new String[] { String.valueOf(_id) });
	}

	/**
	 * Same as getPictureCount, but counts the rows with msg_type 2.
	 */
	public int getVideoCount(String did) { //视频
		String sql = "select * from " + TABLE.MESSAGE_TABLE + " where "
				+ MessageColumn.DID
				+ " = ? and msg_type = 2";
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery(sql, new String[] { did });
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Looks a column up by name; getColumnIndex gives -1 for an absent name, so the cursor must
	 * come from a select * on the message table.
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
