/*
 * Records video by buffering incoming frames and writing them through the Device in arrival order.
 * callBackVideoData strips each frame's header, queues the frame and wakes run. run opens the
 * recording on its first pass and then writes one frame per pass. stopRecorder ends the loop and
 * closes the recording. listData is both the lock and the wait/notify monitor for the two sides.
 */
package hsl.p2pipcam.util;

import android.content.Context;

import hsl.p2pipcam.bean.VideoDataModel;
import hsl.p2pipcam.manager.Device;

import java.util.LinkedList;

public class VideoRecorder extends Thread {
	private Device device;
	private Context context;
	private LinkedList<VideoDataModel> listData;
	private boolean isRecording = true;
	private boolean isOpen = false;
	private String fileName = "";
	private int height;
	private int width;

	public VideoRecorder(Device device, Context context, int height, int width) {
		listData = new LinkedList<VideoDataModel>();
		this.device = device;
		this.context = context;
		this.height = height;
		this.width = width;
	}

	@Override
	public void run() {
		while (isRecording) {
			synchronized (listData) {
				// The recording is opened once, on this thread; fileName is kept so that
				// stopRecorder can save it.
				if (!isOpen) {
					fileName = device.startRecordVideo(context, height, width);
					isOpen = true;
				}
				if (listData.isEmpty()) {
					try {
						listData.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Checks again after waking, because stopRecorder's notify wakes this wait with
				// the flag cleared and possibly an empty list.
				if (isRecording && listData.size() > 0) {
					VideoDataModel vdm = listData.poll();
					device.writeVideoData(vdm.getData(), vdm.getSize(),
							vdm.getType());

				}
			}
		}
	}

	public void stopRecorder() {
		// The run loop only sees this flag after its next wake-up, so a thread blocked in wait
		// is woken here.
		isRecording = false;
		synchronized (listData) {
			listData.notify();
		}
		device.stopRecordVideo();
		device.saveVideoMessage(fileName);
		listData.clear();
	}

	public void callBackVideoData(byte[] data, int type, int size) {
		// A frame needs the 32-byte header and a size within the array; for example, size 1032
		// gives a 1000-byte payload copied from offset 32.
		if (data == null || size < 32 || size > data.length) {
			return;
		}
		synchronized (listData) {
			VideoDataModel vdm = new VideoDataModel();
			// skip the 32-byte frame header
			byte[] buf = new byte[size - 32];
			System.arraycopy(data, 32, buf, 0, buf.length);
			vdm.setData(buf);
			vdm.setType(type);
			vdm.setSize(size - 32);
			listData.add(vdm);
			listData.notify();
		}
	}
}
