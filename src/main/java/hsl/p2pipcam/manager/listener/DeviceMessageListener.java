package hsl.p2pipcam.manager.listener;

import android.graphics.Bitmap;

public interface DeviceMessageListener {
	/**
	 * dType is 1 for a recorder or switch, 0 for the other devices.
	 */
	void receiveDeviceImage(long userid ,Bitmap bitmap,int dType);
	void receiveDeviceStatus(long userid,int status,int dType);
	void notifyChangeData();
}
