package hsl.p2pipcam.manager.listener;

public interface WvrDevicePlayListener {
	void callBackParams(int userid, String json, int nType);
	void callBackAudioData(long userid,byte[] pcm, int len);
	void smartAlarmCodeGetParamsResult(long userid, String json);
	/**
	 * Alarm notice with the recorder channel and the alarm type.
	 */
	void smartAlarmNotify(long userid, String message, int channel,int nType);
	void deviceStatusChange(long userid,int voltage);//电压改变通知
	void callBackMountDevice(int userid,String json);//外接设备检测回调
}
