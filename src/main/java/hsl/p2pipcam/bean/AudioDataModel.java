/*
 * Holds one block of audio bytes with a separate length; nothing here keeps length in step with
 * data.length.
 */
package hsl.p2pipcam.bean;

public class AudioDataModel {
	private byte[] data;
	private int length;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
