package hsl.p2pipcam.manager.listener;

public interface AliasListener {
    /**
     * Reply to a read of alias parameters for the camera.
     */
    void aliasGetParamsResult(long pCamera, String paramName);
    void setAliasParamsResult(long pCamera, long result, int paramType);
}
