package hsl.p2pipcam.manager.listener;

public interface AlarmListener {
    /**
     * Reply to a read of alarm parameters; the string holds the values.
     */
    void alarmGetParamsResult(long pCamera, String paramName);
    void setAlarmParamsResult(long pCamera, long result, int paramType);
}
