/*
 * Plays back a recorded file of one device in landscape. Video goes to a MyRender on the
 * GLSurfaceView, and audio arrives through callBackAudioData into a CustomBuffer that AudioPlayer
 * drains. The device reports its position through callBack_RecordPlayPos into progress. A Timer
 * fires each second and hands off to freshHandler, which moves the seek bar and stops playback at
 * the end. isPause is the shared flag that the seek bar, pause toggle and end of file set to hold
 * back position reports and bar updates.
 */
package hsl.p2pipcam.activity;

import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.RecorderListener;
import hsl.p2pipcam.util.AudioPlayer;
import hsl.p2pipcam.util.CustomBuffer;
import hsl.p2pipcam.util.CustomBufferData;
import hsl.p2pipcam.util.CustomBufferHead;

import java.util.Timer;
import java.util.TimerTask;

import security.ipcam.R;

public class DevicePlayRecordActivity extends BaseActivity implements
		View.OnTouchListener, RecorderListener, CompoundButton.OnCheckedChangeListener {
	private MyRender render;
	private Device device;
	private DeviceManager deviceManager;
	private SeekBar play_record_seekbar;
	private LinearLayout record_view;
	private String fileName;
	/**
	 * Length of the recording from the "size" extra. It is used both as the seek bar maximum and
	 * as the end-of-play threshold.
	 */
	private int size = 0;
	/**
	 * True while the seek bar panel and back button are shown; each tap flips it.
	 */
	private boolean isPlaySeek = true;
	/**
	 * Last position reported by the device or chosen by a seek. It is read on the main thread at
	 * each timer tick.
	 */
	private int progress = 0;
	private ToggleButton pauseItem;
	private boolean isPause = false;
	private Timer timer;
	private FrushTask frushTask;
	private CustomBuffer audioBuffer;
	private AudioPlayer audioPlayer;
	private LinearLayout progressLayout;
	private GLSurfaceView surfaceView;
	private ImageView back;
	private TextView connecting_show;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.device_play_record_screen);
		String did = getIntent().getStringExtra("did");
		fileName = getIntent().getStringExtra("filePath");
		size = getIntent().getIntExtra("size", 0);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setRecorderListener(this);
		device = deviceManager.getDevice(did);
		initView();
		// The renderer is attached and the live stream stopped before playRecord starts the file
		// at position 0.
		device.setRecordRender(render);
		device.stopPlayStream();
		device.playRecord(fileName, 0);
		audioBuffer = new CustomBuffer();
		audioPlayer = new AudioPlayer(audioBuffer);
		audioPlayer.AudioPlayStart();
		timer = new Timer();
		frushTask = new FrushTask();
		// The first tick comes after one second, then one every second. The task runs on the Timer
		// thread, so it only posts to freshHandler, which touches views on the main thread.
		timer.schedule(frushTask, 1000, 1000);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Stops device playback, audio and the timer. Clearing the listener means later callbacks
		// no longer reach this activity.
		device.stopRecord(fileName);
		audioPlayer.AudioPlayStop();
		timer.cancel();
		deviceManager.setRecorderListener(null);
	}

	private void initView() {
		back = (ImageView) findViewById(R.id.back_item);
		record_view = (LinearLayout) findViewById(R.id.record_view);
		play_record_seekbar = (SeekBar) findViewById(R.id.play_record_seekbar);
		play_record_seekbar.setMax(size);
		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
		connecting_show = (TextView) findViewById(R.id.connecting_show);
		pauseItem = (ToggleButton) findViewById(R.id.pause_item);
		surfaceView = (GLSurfaceView) findViewById(R.id.glsurfaceview);
		render = new MyRender(surfaceView);
		surfaceView.setRenderer(render);
		surfaceView.setOnTouchListener(this);

		pauseItem.setOnCheckedChangeListener(this);
		play_record_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// On release, buffered audio from the old position is dropped, the device jumps to the
			// chosen progress, and position reports resume.
			public void onStopTrackingTouch(SeekBar seekBar) {
				audioBuffer.ClearAll();
				progress = seekBar.getProgress();
				device.playRecordPos(fileName, progress);
				isPause = false;
			}

			// While the user drags, isPause keeps reports and timer ticks from moving the bar
			// under the finger.
			public void onStartTrackingTouch(SeekBar seekBar) {
				isPause = true;
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Checked means paused: the device stops the file and buffered audio is dropped. Unchecking
	 * restarts the file at progress; both branches pass that value, which is 0 on the first
	 * branch.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			isPause = true;
			audioBuffer.ClearAll();
			device.stopRecord(fileName);
		} else {
			isPause = false;
			if (progress == 0) {
				device.playRecord(fileName, 0);
			} else {
				device.playRecord(fileName, progress);
			}
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The down is taken, so that the up of the same tap comes here too.
			return true;
		// Each tap on the video flips the seek bar panel and back button between gone and visible.
		case MotionEvent.ACTION_UP:
			if (isPlaySeek) {
				isPlaySeek = false;
				record_view.setVisibility(View.GONE);
				back.setVisibility(View.GONE);
			} else {
				isPlaySeek = true;
				record_view.setVisibility(View.VISIBLE);
				back.setVisibility(View.VISIBLE);

			}
			break;
		}
		return false;
	}

	/**
	 * Only reports for this device's user ID count. While paused or dragging they are dropped, so
	 * progress keeps the chosen value.
	 */
	public void callBack_RecordPlayPos(long userid, int pos) {
		if (userid == this.device.getUserid()) {
			if (isPause == false) {
				progress = pos;
			}
		}
	}

	private class FrushTask extends TimerTask {
		public void run() {
			freshHandler.sendEmptyMessage(0);
		}
	}

	private Handler freshHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Take size 300 and a report of 300: the toast shows, playback stops and progress
			// returns to 0. Checking the toggle then runs onCheckedChanged, which sets isPause and
			// clears the audio.
			if (isPause == false) {
				progressLayout.setVisibility(View.GONE);
				play_record_seekbar.setProgress(progress);
				if (progress >= size) {
					showToast(getResources().getString(
							R.string.local_video_play_over));
					device.stopRecord(fileName);
					progress = 0;
					pauseItem.setChecked(true);
				}
			}
		}
	};

	/**
	 * Wraps each PCM chunk from this device with its length and the start code, then adds it to
	 * the buffer AudioPlayer reads. Here the size parameter is the chunk length, not the recording
	 * length.
	 */
	public void callBackAudioData(long userID, byte[] pcm, int size) {
		if (userID == device.getUserid()) {
			CustomBufferHead head = new CustomBufferHead();
			CustomBufferData data = new CustomBufferData();
			head.length = size;
			head.startcode = 0x00ff00ff;
			data.head = head;
			data.data = pcm;
			audioBuffer.addData(data);
		}
	}
}
