/*
 * Single callback for a record file list, carrying fileCount, fileNo and a JSON string per call.
 */
package hsl.p2pipcam.manager.listener;

public interface WvrMessageListener {
	/**获取文件列表回调*/
	void callBack_recordFile(int userid, int fileCount, int fileNo, String recordJson);
}
