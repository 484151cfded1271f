/*
 * Callbacks for recording playback: play position per userid, and audio bytes with their length.
 */
package hsl.p2pipcam.manager.listener;

public interface RecorderListener {
	/**获取录像文件播放位置*/
	void callBack_RecordPlayPos(long userid, int pos);
	void callBackAudioData(long userid, byte[] pcm, int len);
}
