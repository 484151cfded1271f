package hsl.p2pipcam.manager.listener;

public interface PlayListener {
    void cameraGetParamsResult(long pCamera, String paramName);
    /**
     * Raw audio bytes; only the first len bytes are valid.
     */
    void callBackAudioData(long pcm, byte[] pFrame, int len);
    void callBackVideoData(long pcmCamera,byte[] pFrame, int type, int flag);
    void smartAlarmNotify(long pCamera, String resp);
    void smartAlarmCodeGetParamsResult(long pCamera, String paramName);
}
