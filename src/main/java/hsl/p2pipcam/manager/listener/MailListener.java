package hsl.p2pipcam.manager.listener;

public interface MailListener {
	/**
	 * Reply to a read of mail parameters.
	 */
	void mailGetParamsResult(long pCamera, String paramName);
	void setMailParamsResult(long pCamera, long result, int paramType);
}
