/*
 * Callbacks delivering ftp parameters as JSON per userid, and each ftp set result.
 */
package hsl.p2pipcam.manager.listener;

public interface FtpListener {
    void FtpGetParamsResult(long userid, String json);
    void setFtpParamsResult(long userid, long nType, int nResult);
}
