/*
 * Callbacks delivering date parameters as JSON per userid, and each date set result.
 */
package hsl.p2pipcam.manager.listener;

public interface DateListener {
	void dateGetParamsResult(long userid, String json);
	void setDateParamsResult(long userid, long nType, int nResult);
}
