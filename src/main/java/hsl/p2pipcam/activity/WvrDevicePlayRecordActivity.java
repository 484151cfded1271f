/*
 * Plays back a recording stored on the device, with sound, a pause toggle and a seek bar. onCreate
 * reads "did", "filePath" and "size" from the intent, binds the render, starts playback at
 * position 0, starts the AudioPlayer that drains audioBuffer, and schedules FrushTask every
 * second. Position callbacks update progress unless isPause is set. Each tick posts to
 * freshHandler, which moves the seek bar and handles the end of the recording. Seeking and
 * un-pausing restart playback from progress.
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

public class WvrDevicePlayRecordActivity extends BaseActivity implements
		View.OnTouchListener, RecorderListener,CompoundButton.OnCheckedChangeListener {
	private Device device;
	private GLSurfaceView surfaceView;
	private DeviceManager deviceManager;
	/**
	 * Total length taken from the intent. It is the seek bar's maximum and the end-of-playback
	 * test, in the same units as the positions passed to startWvrPlayRecord.
	 */
	private int size = 0;
	private LinearLayout progressLayout;
	private MyRender render;
	private TextView connecting_show;
	private String fileName;
	private ToggleButton pauseItem;
	private LinearLayout record_view;
	private SeekBar play_record_seekbar;
	/**
	 * Flipped on each tap that lifts off the video, together with record_view's visibility.
	 */
	private boolean isPlaySeek = true; // 显示拖动条
	private CustomBuffer audioBuffer;
	private AudioPlayer audioPlayer;
	private Timer timer;
	private FrushTask frushTask;
	/**
	 * Last position reported by callBack_RecordPlayPos, or the position chosen by seeking; reset
	 * to 0 when playback ends.
	 */
	private int progress = 0;
	/**
	 * While true, position callbacks do not change progress; it is set while dragging and while
	 * the pause toggle is checked.
	 */
	private boolean isPause = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.wvr_device_play_record_screen);
		String did = getIntent().getStringExtra("did");
		fileName = getIntent().getStringExtra("filePath");
		size = getIntent().getIntExtra("size", 0);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setRecorderListener(this);
		device = deviceManager.getDevice(did);
		initView();
		device.setWvrRecordRender(render);
		device.startWvrPlayRecord(fileName, 0,size);
		audioBuffer = new CustomBuffer();
		audioPlayer = new AudioPlayer(audioBuffer);
		// Playback of sound starts before any data exists; callBackAudioData feeds the buffer it
		// reads from.
		audioPlayer.AudioPlayStart();
		timer = new Timer();
		frushTask = new FrushTask();
		// The first tick comes after 1 s and then every second on the timer thread, which is why
		// it only posts a message to freshHandler.
		timer.schedule(frushTask, 1000, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops remote playback, then local audio, then the ticks, and finally unregisters this
		// activity as recorder listener.
		device.stopWvrPlayRecord();
		audioPlayer.AudioPlayStop();
		timer.cancel();
		deviceManager.setRecorderListener(null);
	}

	private void initView() {
		record_view = (LinearLayout) findViewById(R.id.record_view);
		play_record_seekbar = (SeekBar) findViewById(R.id.play_record_seekbar);
		// With a 0..size range, the bar's progress is directly a playback position.
		play_record_seekbar.setMax(size);
		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
		connecting_show = (TextView) findViewById(R.id.connecting_show);
		pauseItem = (ToggleButton)findViewById(R.id.pause_item);
		surfaceView = (GLSurfaceView) findViewById(R.id.glsurfaceview);
		render = new MyRender(surfaceView);
		surfaceView.setRenderer(render);
		surfaceView.setOnTouchListener(this);
		pauseItem.setOnCheckedChangeListener(this);
		play_record_seekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						try {
							// Seeking pauses, waits 100 ms, then restarts at the chosen position;
							// only then is isPause cleared so reported positions are taken again.
							progress = seekBar.getProgress();
							device.pauseWvrPlayRecord();
							Thread.sleep(100);
							device.startWvrPlayRecord(fileName, progress,size);
							isPause = false;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						isPause = true;
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked means paused. ClearAll drops queued sound so buffered audio is not played while
		// paused.
		if(isChecked){
			isPause = true;
			audioBuffer.ClearAll();
			device.pauseWvrPlayRecord();
		} else{
			isPause = false;
			if(progress == 0){
				device.startWvrPlayRecord(fileName, 0,size);
			} else {
				device.startWvrPlayRecord(fileName, progress,size);
			}
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A tap on the video shows or hides the playback controls.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The down is taken, so that the up of the same tap comes here too.
			return true;
		case MotionEvent.ACTION_UP:
			if (isPlaySeek) {
				isPlaySeek = false;
				record_view.setVisibility(View.GONE);
			} else {
				isPlaySeek = true;
				record_view.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
		return false;
	}

	private Handler freshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs on every tick, so the loading layout is hidden at the first tick, about 1 s
			// after start.
			progressLayout.setVisibility(View.GONE);
			play_record_seekbar.setProgress(progress);
			// End of playback. With size 120 and a reported position of 120, this shows a toast,
			// stops the recording, resets progress to 0 and checks the toggle, which runs
			// onCheckedChanged(true). If the toggle is already checked, setChecked does not fire
			// the listener again.
			if (progress >= size) {
				showToast(getResources().getString(
						R.string.local_video_play_over));
				device.stopRecord(fileName);
				progress = 0;
				pauseItem.setChecked(true);
			}
		}

	};

	@Override
	public void callBack_RecordPlayPos(long userid, int pos) {
		// Positions for other user ids are ignored.
		if(userid == device.getUserid()){
			if(!isPause){
				progress = pos;
			}	
		}
	}

	private class FrushTask extends TimerTask {

		@Override
		public void run() {
			freshHandler.sendEmptyMessage(0);
		}

	}
	@Override
	public void callBackAudioData(long userID, byte[] pcm, int size) {
		if(userID == device.getUserid()){
			// The size parameter shadows the field, so head.length is this chunk's byte count, not
			// the recording length.
			CustomBufferHead head = new CustomBufferHead();
			CustomBufferData data = new CustomBufferData();
			head.length = size;
			head.startcode = 0x00FF00FF;
			data.head = head;
			data.data = pcm;
			audioBuffer.addData(data);
		}
	}
}
