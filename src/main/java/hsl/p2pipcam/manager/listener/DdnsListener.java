/*
 * Callbacks delivering ddns parameters as JSON per userid, and each ddns set result.
 */
package hsl.p2pipcam.manager.listener;

public interface DdnsListener {
    void ddnsGetParamsResult(long userid, String json);
    void setDdnsParamsResult(long userid, long nType, int nResult);
}
