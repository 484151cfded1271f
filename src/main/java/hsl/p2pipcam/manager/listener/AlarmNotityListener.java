package hsl.p2pipcam.manager.listener;

import android.graphics.Bitmap;

/**
 * Single callback that hands a snapshot Bitmap to its receiver.
 */
public interface AlarmNotityListener {
	void callBack_SnapShot( Bitmap bmp);
}
