/*
 * Two get/set callback pairs, one for onvif and one for rtsp; gets carry JSON, sets carry nType
 * and nResult.
 */
package hsl.p2pipcam.manager.listener;

public interface OnvifListener {
    void onvifGetParamsResult(long userid, String json);
    void setonvifParamsResult(long userid, long nType, int nResult);
    void rtspGetParamsResult(long userid, String json);
    void setrtspParamsResult(long userid, long nType, int nResult);
}
