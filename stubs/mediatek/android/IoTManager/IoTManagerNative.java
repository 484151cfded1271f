// Stands in for MediaTek's IoT smart-connection library, whose native code broadcasts a Wi-Fi name,
// password and auth mode to a camera that is not on a network yet. This stand-in hands name and
// password to the cameras of DeviceSDK that wait for Wi-Fi and keeps the state of its session in fields.
package mediatek.android.IoTManager;

import hsl.p2pipcam.manager.DeviceSDK;

public class IoTManagerNative {
	public boolean initialized = false;
	public boolean running = false;
	public String ssid;
	public String password;
	public String target;
	public byte authMode;

	public int InitSmartConnection() {
		initialized = true;
		return 0;
	}

	/**
	 * Returns -1 when InitSmartConnection was not called first.
	 */
	public int StartSmartConnection(String ssid, String password, String target, byte authMode) {
		if (!initialized) {
			return -1;
		}
		this.ssid = ssid;
		this.password = password;
		this.target = target;
		this.authMode = authMode;
		running = true;
		DeviceSDK.joinWifi(ssid, password);
		return 0;
	}

	public int StopSmartConnection() {
		running = false;
		return 0;
	}
}
