package hsl.p2pipcam.manager.listener;

public interface OnvifListener {
    /**
     * Both the ONVIF and RTSP replies are handled by this one listener.
     */
    void onvifGetParamsResult(long pCamera, String paramName);
    void setonvifParamsResult(long pCamera, long result, int paramType);
    void rtspGetParamsResult(long pCamera, String paramName);
    void setrtspParamsResult(long pCamera, long result, int paramType);
}
