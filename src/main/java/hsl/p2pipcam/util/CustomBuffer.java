package hsl.p2pipcam.util;

import java.util.LinkedList;

/**
 * Thread-safe FIFO of PCM chunks: the SDK callbacks add, AudioPlayer takes them out.
 */
public class CustomBuffer {
	private LinkedList<CustomBufferData> list = new LinkedList<CustomBufferData>();

	public synchronized void addData(CustomBufferData data) {
		list.add(data);
		// notify wakes only one waiter, which is enough for the single AudioPlayer reading the
		// queue.
		notify();
	}

	/**
	 * Waits until a chunk is queued and returns it; returns null when the thread is interrupted.
	 */
	public synchronized CustomBufferData RemoveData() {
		// The loop checks again after every wake-up, so a chunk that ClearAll removed is never
		// returned.
		while (list.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				return null;
			}
		}
		return list.removeFirst();
	}

	public synchronized void ClearAll() {
		// Waiting readers are not woken; they keep waiting for the next chunk.
		list.clear();
	}
}
