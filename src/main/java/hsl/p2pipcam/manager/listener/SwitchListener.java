/*
 * Single callback passing a switch status as JSON for a userid.
 */
package hsl.p2pipcam.manager.listener;

public interface SwitchListener {
	void callbackSwitchStatus(long userid,String json);
}
