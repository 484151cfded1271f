/*
 * Callbacks for play per userid: parameter JSON, audio and video byte buffers with their lengths,
 * and smart alarm notices and codes.
 */
package hsl.p2pipcam.manager.listener;

public interface PlayListener {
    void cameraGetParamsResult(long userid, String json);
    void callBackAudioData(long userid, byte[] pcm, int len);
    void callBackVideoData(long userid,byte[] data, int type, int size);
    void smartAlarmNotify(long userid, String message);
    void smartAlarmCodeGetParamsResult(long userid, String json);
}
