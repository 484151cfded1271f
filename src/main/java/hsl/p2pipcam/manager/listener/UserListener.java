/*
 * Two get/set callback pairs, one for user and one for network parameters; gets bring JSON, sets
 * bring nType and nResult.
 */
package hsl.p2pipcam.manager.listener;

public interface UserListener {
    void userGetParamsResult(long userid, String json);
    void userSetParamsResult(long userid, long nType, int nResult);
    void networkGetParamsResult(long userid, String json);
    void networkSetParamsResult(long userid, long nType, int nResult);
}
