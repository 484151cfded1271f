/*
 * Holds one entry of a message list: the device it came from, message text and type numbers, a
 * file path, a time, an optional bitmap, video type and size, a channel and a selection flag. It
 * is a plain mutable bean with no checks.
 */
package hsl.p2pipcam.bean;

import android.graphics.Bitmap;

public class MessageModel {
	private int id;
	private String did;
	private String deviceName;
	private int deviceType;
	private String message;
	private int msgType;
	private int alarmType;
	private String path;
	/**
	 * time is a long; this class does not fix its unit.
	 */
	private long time;
	/**
	 * Keeps a live Bitmap reference, so its pixels stay in memory while this model is reachable.
	 * Unlike DeviceModel, this class is not Serializable, so it cannot be put into an Intent as a
	 * Serializable extra.
	 */
	private Bitmap bitmap;
	private int videoType;
	private int videoSize;
	private int channel;
	/**
	 * selected starts false and is changed only by setSelected.
	 */
	private boolean selected;

	public void setId(int id) {
		this.id = id;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(int alarmType) {
		this.alarmType = alarmType;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getVideoType() {
		return videoType;
	}

	public void setVideoType(int videoType) {
		this.videoType = videoType;
	}

	public int getVideoSize() {
		return videoSize;
	}

	public void setVideoSize(int videoSize) {
		this.videoSize = videoSize;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
