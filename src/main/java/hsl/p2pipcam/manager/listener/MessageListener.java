package hsl.p2pipcam.manager.listener;

public interface MessageListener {
	/**
	 * pageCount tells the caller how many pages the list has.
	 */
	void recordFileList(long pCamera, int result, String recordJson, String mDate,int pageCount);
}
