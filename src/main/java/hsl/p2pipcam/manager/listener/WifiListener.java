package hsl.p2pipcam.manager.listener;

public interface WifiListener {
    /**
     * Current Wi-Fi settings; WifiScanResult brings the scan list separately.
     */
    void WifiGetParamsResult(long pCamera, String paramName);
	void WifiScanResult(long pCamera, String paramName);
    void setWifiParamsResult(long pCamera, long result, int paramType);
}
