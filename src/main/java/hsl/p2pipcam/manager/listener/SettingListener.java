package hsl.p2pipcam.manager.listener;

public interface SettingListener {
    /**
     * General parameter reply for the camera.
     */
    void getParamsResult(long pCamera, String paramName);
    void setParamsResult(long pCamera, long result, int paramType);
}
