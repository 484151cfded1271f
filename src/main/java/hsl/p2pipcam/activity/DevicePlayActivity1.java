/*
 * Shows one camera's live stream, picked by the "did" extra, and drives its listen, talk, snapshot
 * and record buttons. onCreate gives a MyRender to the Device and starts the stream. The device's
 * data comes back through the PlayListener and MyRender.RenderListener callbacks. Audio buffers
 * are queued back into the device, video frames go to the running VideoRecorder, and initComplete
 * stores the frame size and hides the loading overlay through freshHandler. onDestroy stops the
 * recorder and the talk, then closes the device's record, audio and stream.
 */
package hsl.p2pipcam.activity;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.PlayListener;
import hsl.p2pipcam.util.CustomBufferData;
import hsl.p2pipcam.util.CustomBufferHead;
import hsl.p2pipcam.util.FileHelper;
import hsl.p2pipcam.util.VideoRecorder;

import java.nio.ByteBuffer;

import security.ipcam.R;

/**
 * Live view of a camera: video, listening, talking, snapshots and recording, as
 * DoorbellPlayActivity does it for a doorbell, without the door controls.
 */
public class DevicePlayActivity1 extends BaseActivity implements View.OnClickListener, PlayListener, MyRender.RenderListener {
	/**
	 * Start code written into the head of each audio buffer handed to the device.
	 */
	private static final int AUDIO_BUFFER_START_CODE = 0xff00ff;
	private Device device;
	private MyRender myRender;
	private LinearLayout progressLayout;
	private Button listenBtn;
	private Button talkBtn;
	private Button recordBtn;
	/**
	 * volatile because the UI thread sets and clears it while callBackVideoData may read it from
	 * another thread.
	 */
	private volatile VideoRecorder videoRecorder;
	private boolean isListening = false;
	private boolean isTalking = false;
	/**
	 * Frame size from the last initComplete; both stay 0 until the first call.
	 */
	private int width;
	private int height;

	/**
	 * Built on the UI thread with the activity, so a message sent from initComplete changes the
	 * overlay on that thread.
	 */
	private Handler freshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressLayout.setVisibility(View.GONE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_play_screen1);
		initHeaderView();
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		GLSurfaceView glSurfaceView = (GLSurfaceView) findViewById(R.id.glsurfaceview);
		myRender = new MyRender(glSurfaceView);
		myRender.setListener(this);
		glSurfaceView.setRenderer(myRender);
		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
		listenBtn = (Button) findViewById(R.id.laba_voice_change_btn);
		talkBtn = (Button) findViewById(R.id.maike_voice_change_btn);
		recordBtn = (Button) findViewById(R.id.ptz_takevideo);
		listenBtn.setOnClickListener(this);
		talkBtn.setOnClickListener(this);
		recordBtn.setOnClickListener(this);
		findViewById(R.id.ptz_takepic).setOnClickListener(this);

		DeviceManager deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setPlayListener(this);
		device = deviceManager.getDevice(getIntent().getStringExtra("did"));
		setTitleText(device.getDeviceModel().getDevName());
		device.setRender(myRender);
		// Paired with releaseRecord in onDestroy.
		device.initRecorder();
		device.setPlaying(true);
		device.startPlayStream(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recording stops first, while the stream that feeds it is still open.
		if (videoRecorder != null) {
			videoRecorder.stopRecorder();
		}
		if (isTalking) {
			device.stopTalk();
		}
		device.releaseRecord();
		device.stopPlayAudio();
		device.stopPlayStream();
		device.setPlaying(false);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.laba_voice_change_btn) {
			// The flag flips before the call, so the button image set below matches the state just
			// requested.
			isListening = !isListening;
			if (isListening) {
				device.startPlayAudio();
			} else {
				device.stopPlayAudio();
			}
			listenBtn.setBackgroundResource(isListening ? R.drawable.ptz_audio_on : R.drawable.ptz_audio_off);
		} else if (id == R.id.maike_voice_change_btn) {
			isTalking = !isTalking;
			if (isTalking) {
				device.startTalk();
			} else {
				device.stopTalk();
			}
			talkBtn.setBackgroundResource(isTalking ? R.drawable.ptz_microphone_on : R.drawable.ptz_microphone_off1);
		} else if (id == R.id.ptz_takepic) {
			// The toast follows the request at once; the frame itself arrives in takePicture and
			// is saved there.
			if (FileHelper.isSDCardMounted()) {
				device.capturePicture(this);
				showToast(getResources().getString(R.string.ptz_takepic_ok));
			} else {
				showToast(getResources().getString(R.string.local_picture_show_sd));
			}
		} else if (id == R.id.ptz_takevideo) {
			// One button both starts and stops; a null recorder means none is running. The
			// recorder is built from the size stored by initComplete.
			if (videoRecorder == null) {
				videoRecorder = new VideoRecorder(device, this, height, width);
				videoRecorder.start();
				recordBtn.setBackgroundResource(R.drawable.ptz_takevideo_pressed);
			} else {
				videoRecorder.stopRecorder();
				videoRecorder = null;
				recordBtn.setBackgroundResource(R.drawable.ptz_takevideo);
			}
		}
	}

	@Override
	public void callBackAudioData(long userID, byte[] pcm, int size) {
		// Only buffers with this camera's user id are queued; data with any other id is dropped.
		if (userID == device.getUserid()) {
			CustomBufferHead head = new CustomBufferHead();
			CustomBufferData data = new CustomBufferData();
			head.length = size;
			head.startcode = AUDIO_BUFFER_START_CODE;
			data.head = head;
			data.data = pcm;
			device.addAudioData(data);
		}
	}

	@Override
	public void callBackVideoData(long userID, byte[] data, int type, int size) {
		// Read once into a local, so a stop on the UI thread between the null check and the call
		// cannot leave a null to call.
		VideoRecorder recorder = videoRecorder;
		if (userID == device.getUserid() && recorder != null) {
			recorder.callBackVideoData(data, type, size);
		}
	}

	@Override
	public void initComplete(int size, int width, int height) {
		// The size argument is not kept; only the dimensions are needed for recording.
		this.width = width;
		this.height = height;
		freshHandler.sendEmptyMessage(0);
	}

	@Override
	public void takePicture(byte[] data, int width, int height) {
		// RGB565 takes two bytes a pixel, so a 640 by 480 frame needs 614400 bytes;
		// copyPixelsFromBuffer reads the bitmap's full byte count from this array.
		byte[] rgbData = new byte[width * height * 2];
		device.YUV420ToRGB565(data, rgbData, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgbData));
		device.savePicture(this, bitmap);
	}

	/** A paired sensor of a smart camera rang while this camera plays: DeviceManager sent it here instead of a notification. */
	@Override
	public void smartAlarmNotify(long userid, final String message) {
		// A toast must be shown from the UI thread, and this callback may come from another one.
		runOnUiThread(new Runnable() {
			public void run() {
				showToast(message);
			}
		});
	}

	@Override
	public void cameraGetParamsResult(long userid, String cameraParams) {
	}

	@Override
	public void smartAlarmCodeGetParamsResult(long userid, String params) {
	}
}
