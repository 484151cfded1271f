/*
 * Queued PCM chunk: header with start code and length, plus raw bytes.
 */
package hsl.p2pipcam.util;

public class CustomBufferData {
	public CustomBufferHead head;
	public byte[] data;
}
