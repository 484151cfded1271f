/*
 * Generic parameter callbacks: fetched parameters as JSON per userid, and each set result.
 */
package hsl.p2pipcam.manager.listener;

public interface SettingListener {
    void getParamsResult(long userid, String json);
    void setParamsResult(long userid, long nType, int nResult);
}
