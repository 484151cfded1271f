/*
 * Callbacks about devices: a list of Device entries to load, plus per-userid image, status, new
 * username and password, and zone arming value.
 */
package hsl.p2pipcam.manager.listener;

import android.graphics.Bitmap;

import hsl.p2pipcam.manager.Device;

import java.util.List;

public interface DeviceStatusListener {
	void loadListData(List<Device> datas);
	void receiveDeviceImage(long userid ,Bitmap bitmap,int dType);
	void updateDeviceUsernameAndPwd(long userid, String userName, String passwd);
	void receiveDeviceStatus(long userid,int status,int dType);
	void receiveDeviceZoneArming(long userid,int zoneArming);
}
