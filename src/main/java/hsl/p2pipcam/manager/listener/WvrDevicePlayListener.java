package hsl.p2pipcam.manager.listener;

public interface WvrDevicePlayListener {
	void callBackParams(int result, String paramName, int paramType);
	void callBackAudioData(long pCamera,byte[] pFrame, int len);
	void smartAlarmCodeGetParamsResult(long pCamera, String paramName);
	/**
	 * Alarm notice together with the mode and the voltage.
	 */
	void smartAlarmNotify(long pCamera, String resp, int mode,int voltage);
	void deviceStatusChange(long pCamera,int voltage);//电压改变通知
	void callBackMountDevice(int pcmCamera,String str);//外接设备检测回调
}
