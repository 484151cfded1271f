/*
 * Callbacks giving parameters as JSON tagged with nType, and a set result, keyed by an int userid.
 */
package hsl.p2pipcam.manager.listener;

public interface WvrDeviceSettingListener {
	void callBackParams(int userid, String json, int nType);
	void callBackSetResult(int userid, int result);
}
