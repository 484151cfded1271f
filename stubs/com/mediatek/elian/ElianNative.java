// Stands in for MediaTek's Elian smart-connection library, whose native code broadcasts a Wi-Fi
// name and password to a camera that is not on a network yet. This stand-in hands them to the
// cameras of DeviceSDK that wait for Wi-Fi and keeps the state of the last session in static fields.
package com.mediatek.elian;

import hsl.p2pipcam.manager.DeviceSDK;

public class ElianNative {
	public static final int LIB_VERSION = 4;
	public static final int PROTO_VERSION = 5;

	public static boolean initialized = false;
	public static boolean running = false;
	public static String lastTarget;
	public static String lastSsid;
	public static String lastPassword;
	public static String lastCustom;

	public static int GetLibVersion() {
		return LIB_VERSION;
	}

	public static int GetProtoVersion() {
		return PROTO_VERSION;
	}

	public static int InitSmartConnection(String target, int sendV1, int sendV4) {
		lastTarget = target;
		initialized = true;
		return 0;
	}

	/**
	 * Returns -1 when InitSmartConnection was not called first.
	 */
	public static int StartSmartConnection(String ssid, String password, String custom) {
		if (!initialized) {
			return -1;
		}
		lastSsid = ssid;
		lastPassword = password;
		lastCustom = custom;
		running = true;
		DeviceSDK.joinWifi(ssid, password);
		return 0;
	}

	public static int StopSmartConnection() {
		running = false;
		return 0;
	}
}
