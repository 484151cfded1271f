package hsl.p2pipcam.manager.listener;

import android.graphics.Bitmap;

public interface DeviceMessageListener {
	/**
	 * streamType says which stream the frame came from.
	 */
	void receiveDeviceImage(long camera ,Bitmap bitmap,int streamType);
	void receiveDeviceStatus(long camera,int streamType,int status);
	void notifyChangeData();
}
