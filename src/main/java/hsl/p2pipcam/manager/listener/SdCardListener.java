package hsl.p2pipcam.manager.listener;

public interface SdCardListener {
	/**
	 * Reply to a read of SD card parameters.
	 */
	void sdCardGetParamsResult(long pCamera, String paramName);
	void setsdCardParamsResult(long pCamera, long result, int paramType);
}
