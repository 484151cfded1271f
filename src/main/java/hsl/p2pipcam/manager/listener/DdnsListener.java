package hsl.p2pipcam.manager.listener;

public interface DdnsListener {
    /**
     * Reply to a read of DDNS parameters for the camera.
     */
    void ddnsGetParamsResult(long pCamera, String paramName);
    void setDdnsParamsResult(long pCamera, long result, int paramType);
}
