package hsl.p2pipcam.manager.listener;

public interface DoorBellLanguageListener {
    /**
     * Reply to a read of the language setting.
     */
    void languageGetParamsResult(long pCamera, String paramName);
    void setLanguageParamsResult(long pCamera, long result, int paramType);
}
