/*
 * Plain holder for a room entry: a name, channel, audio status number, an open flag and four
 * separate status numbers. Setters store values as given; open starts false and the numbers start
 * at 0.
 */
package hsl.p2pipcam.bean;

public class RoomModel {
	private String name;
	private int channel;
	private int audioStatus;
	private boolean open;
	/**
	 * The four status values are independent fields, each read and written on its own; nothing
	 * links them to channel.
	 */
	private int status1;
	private int status2;
	private int status3;
	private int status4;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getAudioStatus() {
		return audioStatus;
	}

	public void setAudioStatus(int audioStatus) {
		this.audioStatus = audioStatus;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public int getStatus1() {
		return status1;
	}

	public void setStatus1(int status1) {
		this.status1 = status1;
	}

	public int getStatus2() {
		return status2;
	}

	public void setStatus2(int status2) {
		this.status2 = status2;
	}

	public int getStatus3() {
		return status3;
	}

	public void setStatus3(int status3) {
		this.status3 = status3;
	}

	public int getStatus4() {
		return status4;
	}

	public void setStatus4(int status4) {
		this.status4 = status4;
	}
}
