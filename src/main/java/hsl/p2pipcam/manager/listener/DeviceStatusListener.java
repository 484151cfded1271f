package hsl.p2pipcam.manager.listener;

import android.graphics.Bitmap;

import hsl.p2pipcam.manager.Device;

import java.util.List;

public interface DeviceStatusListener {
	/**
	 * Gets the full device list to show.
	 */
	void loadListData(List<Device> datas);
	void receiveDeviceImage(long camera ,Bitmap bitmap,int streamType);
	void updateDeviceUsernameAndPwd(long pCamera, String userName, String passwd);
	void receiveDeviceStatus(long camera,int streamType,int status);
	void receiveDeviceZoneArming(long camera,int zoneAlarm);
}
