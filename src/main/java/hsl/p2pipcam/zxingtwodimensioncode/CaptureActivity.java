package hsl.p2pipcam.zxingtwodimensioncode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import security.ipcam.R;

/**
 * QR scanner: shows the camera preview and decodes its frames until one holds a QR code, whose
 * text goes back as the "result" extra with RESULT_OK. Cancel goes back without a result.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private Camera.Size size;
	private QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twodimensioncode_camera);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
		findViewById(R.id.btn_cancel_scan).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Opens the first back-facing camera.
		camera = Camera.open();
		// Read once. surfaceChanged changes nothing, so every frame is taken to be this size.
		size = camera.getParameters().getPreviewSize();
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			// The callback is cleared before release so that no frame is delivered to a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** Preview frames are NV21: their first width*height bytes are the luminance the reader needs. */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The whole frame is used, without a horizontal flip.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			// A frame with no code, or with a damaged or unreadable one, throws a ReaderException,
			// and the next frame is tried.
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			// Taken off at once so that frames already arriving do not decode again and set a
			// second result before finish.
			camera.setPreviewCallback(null);
			Intent intent = new Intent();
			intent.putExtra("result", text);
			setResult(RESULT_OK, intent);
			// surfaceDestroyed then releases the camera as the screen goes away.
			finish();
		} catch (ReaderException e) {
			// no code in this frame
		}
	}
}
