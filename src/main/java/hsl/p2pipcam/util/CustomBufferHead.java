package hsl.p2pipcam.util;

/**
 * Header of one PCM chunk: the start code that marks it and the number of bytes in data.
 */
public class CustomBufferHead {
	/**
	 * AudioPlayer plays a chunk only when this equals its start code; otherwise the chunk is
	 * dropped.
	 */
	public int startcode;
	public int length;
}
