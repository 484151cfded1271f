package hsl.p2pipcam.manager.listener;

public interface UserListener {
    /**
     * User and network replies both come to this listener.
     */
    void userGetParamsResult(long pCamera, String paramName);
    void userSetParamsResult(long pCamera, long result, int paramType);
    void networkGetParamsResult(long pCamera, String paramName);
    void networkSetParamsResult(long pCamera, long result, int paramType);
}
