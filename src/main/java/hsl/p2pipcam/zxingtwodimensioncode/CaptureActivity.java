package hsl.p2pipcam.zxingtwodimensioncode;

import android.app.Activity;
import android.os.Bundle;

import security.ipcam.R;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twodimensioncode_camera);
	}
}
