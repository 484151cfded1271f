package hsl.p2pipcam.manager.listener;

public interface MessageListener {
	/**
	 * fileCount is the number of recordings in the list; each comes in a call of its own.
	 */
	void recordFileList(long userid, int fileCount, String fileName, String date,int size);
}
