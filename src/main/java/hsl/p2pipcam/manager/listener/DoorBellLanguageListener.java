/*
 * Callbacks delivering language parameters as JSON per userid, and each language set result.
 */
package hsl.p2pipcam.manager.listener;

public interface DoorBellLanguageListener {
    void languageGetParamsResult(long userid, String json);
    void setLanguageParamsResult(long userid, long nType, int nResult);
}
