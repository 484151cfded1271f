/*
 * Plain holder for one recording on a recorder: display name, file name, channel, size, start and
 * end times as strings, and an alarm type number.
 */
package hsl.p2pipcam.bean;

public class WvrRecordModel {
	private String name;
	private String fileName;
	private int channel;
	private int size;
	/**
	 * Times are kept as strings; nothing here parses or orders them.
	 */
	private String starttime;
	private String endtime;
	private int alarmType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public void setAlarmType(int alarmType) {
		this.alarmType = alarmType;
	}
}
