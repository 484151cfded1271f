package hsl.p2pipcam.manager.listener;

public interface DateListener {
	/**
	 * Reply to a read of date parameters for the camera.
	 */
	void dateGetParamsResult(long pCamera, String paramName);
	void setDateParamsResult(long pCamera, long result, int paramType);
}
