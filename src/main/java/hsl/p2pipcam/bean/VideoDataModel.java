/*
 * Holds one block of video bytes with a size and a type number; size is stored apart from
 * data.length, and nothing keeps the two in step.
 */
package hsl.p2pipcam.bean;

public class VideoDataModel {
	private byte[] data;
	private int size;
	private int type;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
