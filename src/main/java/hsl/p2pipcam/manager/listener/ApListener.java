package hsl.p2pipcam.manager.listener;

public interface ApListener {
    /**
     * Reply to a read of AP parameters for the camera.
     */
    void apGetParamsResult(long pCamera, String paramName);
    void setApParamsResult(long pCamera, long result, int paramType);
}
