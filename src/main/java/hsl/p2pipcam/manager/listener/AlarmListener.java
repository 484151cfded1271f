/*
 * Callbacks delivering alarm parameters as JSON per userid, and each alarm set result.
 */
package hsl.p2pipcam.manager.listener;

public interface AlarmListener {
    void alarmGetParamsResult(long userid, String json);
    void setAlarmParamsResult(long userid, long nType, int nResult);
}
