/*
 * Callbacks delivering sdCard parameters as JSON per userid, and each sdCard set result.
 */
package hsl.p2pipcam.manager.listener;

public interface SdCardListener {
	void sdCardGetParamsResult(long userid, String json);
	void setsdCardParamsResult(long userid, long nType, int nResult);
}
