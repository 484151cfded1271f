/*
 * Callbacks delivering mail parameters as JSON per userid, and each mail set result.
 */
package hsl.p2pipcam.manager.listener;

public interface MailListener {
	void mailGetParamsResult(long userid, String json);
	void setMailParamsResult(long userid, long nType, int nResult);
}
