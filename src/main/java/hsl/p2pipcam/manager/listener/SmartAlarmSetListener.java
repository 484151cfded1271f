/*
 * Callbacks delivering the smart alarm code as JSON per userid, and each set result.
 */
package hsl.p2pipcam.manager.listener;

public interface SmartAlarmSetListener {
    void setSmartAlarmCodeParamsResult(long userid, long nType, int nResult);
    void smartAlarmCodeGetParamsResult(long userid, String json);
}
