/*
 * Callbacks delivering ap parameters as JSON per userid, and each ap set result.
 */
package hsl.p2pipcam.manager.listener;

public interface ApListener {
    void apGetParamsResult(long userid, String json);
    void setApParamsResult(long userid, long nType, int nResult);
}
