/*
 * Wifi callbacks: current parameters and scan results as JSON, plus each set result.
 */
package hsl.p2pipcam.manager.listener;

public interface WifiListener {
    void WifiGetParamsResult(long userid, String json);
	void WifiScanResult(long userid, String json);
    void setWifiParamsResult(long userid, long nType, int nResult);
}
