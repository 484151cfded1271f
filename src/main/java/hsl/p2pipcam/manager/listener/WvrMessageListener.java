package hsl.p2pipcam.manager.listener;

public interface WvrMessageListener {
	/**获取文件列表回调*/
	void callBack_recordFile(int result, int pageCount, int nIndex, String recordJson);
}
