package hsl.p2pipcam.manager.listener;

public interface FtpListener {
    /**
     * Reply to a read of FTP parameters.
     */
    void FtpGetParamsResult(long pCamera, String paramName);
    void setFtpParamsResult(long pCamera, long result, int paramType);
}
