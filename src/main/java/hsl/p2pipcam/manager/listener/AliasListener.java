/*
 * Callbacks delivering alias parameters as JSON per userid, and each alias set result.
 */
package hsl.p2pipcam.manager.listener;

public interface AliasListener {
    void aliasGetParamsResult(long userid, String json);
    void setAliasParamsResult(long userid, long nType, int nResult);
}
