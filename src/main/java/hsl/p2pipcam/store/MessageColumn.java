package hsl.p2pipcam.store;

public interface MessageColumn {
	/**
	 * _id is the INTEGER PRIMARY KEY that deleteMessage and setPicturePath match on.
	 */
	public final static String ID = "_id";
	public final static String DID = "did";
	public final static String MESSAGE = "message";
	/**
	 * Value 1 is counted as a picture and 2 as a video by the count queries in MessageDao.
	 */
	public final static String MSG_TYPE = "msg_type";
	public final static String PATH = "path";
	public final static String DEVICE_NAME = "device_name";
	public final static String TIME = "time";
	public final static String ALARM_TYPE = "alarm_type";
}
