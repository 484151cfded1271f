package hsl.p2pipcam.manager.listener;

public interface SmartAlarmSetListener {
    /**
     * Result of writing the smart alarm code.
     */
    void setSmartAlarmCodeParamsResult(long pCamera, long result, int paramType);
    void smartAlarmCodeGetParamsResult(long pCamera, String paramName);
}
