/*
 * Plays back recordings stored on a device that the shared DeviceManager reaches by id. onCreate
 * registers this screen as the recorder and message listener, asks the device for the files
 * between the intent's start and end times, and starts an audio player that drains a buffer. Each
 * file arrives through callBack_recordFile as JSON and becomes a list row; tapping a row starts
 * playback from position 0. The device reports its position through callBack_RecordPlayPos into
 * progress, and a one-second timer posts message 1 so freshHandler moves both seek bars and ends
 * playback once progress reaches the file size. Video is drawn into render or fullRender,
 * whichever was last handed to setWvrRecordRender, and the two are swapped on entering or leaving
 * full screen.
 */
package hsl.p2pipcam.activity;

import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import hsl.p2pipcam.activity.adapter.WvrRecordAdapter;
import hsl.p2pipcam.bean.WvrRecordModel;
import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.MountDevice;
import hsl.p2pipcam.manager.listener.RecorderListener;
import hsl.p2pipcam.manager.listener.WvrMessageListener;
import hsl.p2pipcam.util.AudioPlayer;
import hsl.p2pipcam.util.CustomBuffer;
import hsl.p2pipcam.util.CustomBufferData;
import hsl.p2pipcam.util.CustomBufferHead;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

/**
 * wvr回放界面
 */
public class WvrRecordActivity extends BaseActivity implements RecorderListener,
		WvrMessageListener, AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener,
		CompoundButton.OnCheckedChangeListener {

	private ImageView back_item, full_screen_item, play_item, back_item1;
	private TextView play_text;

	private GLSurfaceView surfaceView, glsurfaceview;

	private FrameLayout full_screen_view;

	private LinearLayout not_full_screen_view;

	/**
	 * render draws on the portrait surface and fullRender on the landscape one.
	 */
	private MyRender render, fullRender;

	/**
	 * isPause stops reported positions from being stored, isStart says whether the play control is
	 * in its playing state, and isShowStart says whether the play overlay is showing.
	 */
	private boolean isPause = false, isStart = false, isFullScreen = false, isShowStart = false;

	private DeviceManager deviceManager;

	private Device device;

	private ListView list_record_item;

	private LinearLayout progressLayout;

	private SeekBar play_record_seekbar, play_record_seekbar_full;

	private WvrRecordAdapter recordAdapter;

	/**
	 * Shared with recordAdapter, so rows are added here and then announced with
	 * notifyDataSetChanged.
	 */
	private List<WvrRecordModel> listData = new ArrayList<WvrRecordModel>();

	/**
	 * Used both to parse and to print start times, so a parsed time is written back in the same
	 * pattern.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private ToggleButton pauseItem;

	/**
	 * The recording being played; it stays null until a row is tapped, and the play, pause and
	 * full-screen controls check it.
	 */
	private WvrRecordModel model;

	private Timer timer;

	private FrushTask frushTask;

	/**
	 * Last reported play position, on the same scale as model.getSize(), because both seek bars
	 * take the file size as their max.
	 */
	private int progress;

	private CustomBuffer audioBuffer = null;

	private AudioPlayer audioPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wvr_record_screen);
		initView();

		String did = getIntent().getStringExtra("did");
		// Both times fall back to 0 when the intent does not carry them.
		long starttime = getIntent().getLongExtra("starttime", 0l);
		long endtime = getIntent().getLongExtra("endtime", 0l);

		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setRecorderListener(this);
		deviceManager.setWvrMessageListener(this);
		device = deviceManager.getDevice(did);
		device.setWvrRecordRender(render);
		device.getWvrRecordFile(starttime, endtime);
		// Message 0 shows the list after 10 seconds, even if the device sends no files.
		freshHandler.sendEmptyMessageDelayed(0, 1000 * 10);

		audioBuffer = new CustomBuffer();
		audioPlayer = new AudioPlayer(audioBuffer);
		// The player drains audioBuffer, which callBackAudioData fills.
		audioPlayer.AudioPlayStart();

		timer = new Timer();
		frushTask = new FrushTask();
		// The first tick comes after one second, then one every second.
		timer.schedule(frushTask, 1000, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Playback, audio and the tick timer are all stopped here. The listeners registered in
		// onCreate are let go too.
		device.stopWvrPlayRecord();
		audioPlayer.AudioPlayStop();
		timer.cancel();
		deviceManager.setRecorderListener(null);
		deviceManager.setWvrMessageListener(null);
	}

	private void initView() {
		full_screen_view = (FrameLayout) findViewById(R.id.full_screen_view);
		not_full_screen_view = (LinearLayout) findViewById(R.id.not_full_screen_view);
		glsurfaceview = (GLSurfaceView) findViewById(R.id.glsurfaceview);
		fullRender = new MyRender(glsurfaceview);
		glsurfaceview.setRenderer(fullRender);
		back_item = (ImageView) findViewById(R.id.back_item);
		back_item1 = (ImageView) findViewById(R.id.back_item1);
		play_item = (ImageView) findViewById(R.id.play_item);
		play_text = (TextView) findViewById(R.id.play_text);
		play_item.setVisibility(View.GONE);
		// The label mirrors the play button's visibility, and both stay hidden until the video is
		// tapped.
		play_text.setVisibility(play_item.getVisibility());
		surfaceView = (GLSurfaceView) findViewById(R.id.record_glsurfaceview);
		render = new MyRender(surfaceView);
		surfaceView.setRenderer(render);
		surfaceView.setOnTouchListener(this);
		full_screen_item = (ImageView) findViewById(R.id.full_screen_item);
		list_record_item = (ListView) findViewById(R.id.list_record_item);
		recordAdapter = new WvrRecordAdapter(this, listData);
		list_record_item.setAdapter(recordAdapter);
		list_record_item.setOnItemClickListener(this);
		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);

		play_record_seekbar = (SeekBar) findViewById(R.id.play_record_seekbar);
		play_record_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				try {
					if (model == null) {
						// With no recording chosen, the drag is undone.
						play_record_seekbar.setProgress(0);
					} else {
						progress = seekBar.getProgress();
						// Seeking is done by pausing and then restarting the same file at the
						// chosen offset; for example, a file of size 1000 dragged to 250 calls
						// startWvrPlayRecord(name, 250, 1000).
						device.pauseWvrPlayRecord();
						Thread.sleep(10);
						device.startWvrPlayRecord(model.getFileName(), progress, model.getSize());
						isPause = false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// While the thumb is held, positions from the device are not stored, so the value
				// in progress stays put during the drag.
				isPause = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		});

		play_record_seekbar_full = (SeekBar) findViewById(R.id.play_record_seekbar_full);
		play_record_seekbar_full.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				try {
					// Same seek as the portrait bar: pause, wait 10 ms, then restart at the bar's
					// value.
					progress = seekBar.getProgress();
					device.pauseWvrPlayRecord();
					Thread.sleep(10);
					device.startWvrPlayRecord(model.getFileName(), progress, model.getSize());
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
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		pauseItem = (ToggleButton) findViewById(R.id.pause_item);
		pauseItem.setOnCheckedChangeListener(this);

		back_item.setOnClickListener(this);
		back_item1.setOnClickListener(this);
		play_item.setOnClickListener(this);
		full_screen_item.setOnClickListener(this);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Each tap on the portrait video toggles the play button and its label.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The down is taken, so that the up of the same tap comes here too.
			return true;
		case MotionEvent.ACTION_UP:
			if (isShowStart) {
				isShowStart = false;
				play_item.setVisibility(View.GONE);
				play_text.setVisibility(play_item.getVisibility());
			} else {
				isShowStart = true;
				play_item.setVisibility(View.VISIBLE);
				play_text.setVisibility(play_item.getVisibility());
			}
			break;
		}
		// Only ACTION_DOWN is reported as consumed.
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_item:
			finish();
			break;
		case R.id.back_item1:
			// Leaves full screen only if it is active: back to portrait, frames go to the portrait
			// renderer, and the layouts are swapped.
			if (isFullScreen) {
				isFullScreen = false;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				device.setWvrRecordRender(render);
				full_screen_view.setVisibility(View.GONE);
				not_full_screen_view.setVisibility(View.VISIBLE);
				surfaceView.setVisibility(View.VISIBLE);
				glsurfaceview.setVisibility(View.GONE);
			}
			break;
		case R.id.play_item:
			if (model != null) {
				if (!isStart) {
					play_item.setImageResource(R.drawable.stop);
					play_text.setText(R.string.play_item_stop);
					isPause = false;
					isStart = true;
					// Both branches pass the stored position, so a pause followed by play resumes
					// where the last report left off, and 0 starts from the beginning.
					if (progress == 0) {
						device.startWvrPlayRecord(model.getFileName(), 0, model.getSize());
					} else {
						device.startWvrPlayRecord(model.getFileName(), progress, model.getSize());
					}

				} else {
					play_item.setImageResource(R.drawable.play);
					play_text.setText(R.string.play_item_play);
					isPause = true;
					isStart = false;
					// Queued PCM is dropped so that audio already buffered is not heard after the
					// pause.
					audioBuffer.ClearAll();
					device.pauseWvrPlayRecord();
				}
			}
			break;
		case R.id.full_screen_item:
			if (model != null) {
				isFullScreen = true;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				device.setWvrRecordRender(fullRender);
				glsurfaceview.setVisibility(View.VISIBLE);
				full_screen_view.setVisibility(View.VISIBLE);
				not_full_screen_view.setVisibility(View.GONE);
				surfaceView.setVisibility(View.GONE);
			}
			break;

		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A checked toggle pauses playback; an unchecked one resumes it, but only once a recording
		// has been chosen.
		if (isChecked) {
			play_item.setImageResource(R.drawable.play);
			play_text.setText(R.string.play_item_play);
			isPause = true;
			isStart = false;
			audioBuffer.ClearAll();
			device.pauseWvrPlayRecord();
		} else if (model != null) {
			play_item.setImageResource(R.drawable.stop);
			play_text.setText(R.string.play_item_stop);
			isPause = false;
			isStart = true;
			if (progress == 0) {
				device.startWvrPlayRecord(model.getFileName(), 0, model.getSize());
			} else {
				device.startWvrPlayRecord(model.getFileName(), progress, model.getSize());
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A recording that is already playing is stopped, and its position is cleared, before the
		// new row is started.
		if (model != null) {
			device.stopRecord(model.getFileName());
			device.stopWvrPlayRecord();
			progress = 0;
			model = null;
		}
		isPause = false;
		isStart = true;
		model = (WvrRecordModel) parent.getItemAtPosition(position);
		// The bar max is the file size, so a reported position can be put on either bar as it is.
		play_record_seekbar.setMax(model.getSize());
		play_record_seekbar.setProgress(0);
		play_record_seekbar_full.setMax(model.getSize());
		play_record_seekbar_full.setProgress(0);
		device.startWvrPlayRecord(model.getFileName(), 0, model.getSize());
		play_item.setImageResource(R.drawable.stop);
		play_text.setText(R.string.play_item_stop);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isback = true;
		// In full screen, Back returns to portrait instead of closing, and the key is still
		// reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isFullScreen) {
				isFullScreen = false;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				device.setWvrRecordRender(render);
				full_screen_view.setVisibility(View.GONE);
				not_full_screen_view.setVisibility(View.VISIBLE);
				surfaceView.setVisibility(View.VISIBLE);
				glsurfaceview.setVisibility(View.GONE);
			} else {
				finish();
			}
		} else {
			isback = super.onKeyDown(keyCode, event);
		}
		return isback;
	}

	@Override
	public void callBack_RecordPlayPos(long userid, int pos) {
		// Positions from other devices are ignored, as are any that arrive while paused or while a
		// seek bar is being dragged.
		if (userid == device.getUserid() && !isPause) {
			progress = pos;
		}
	}

	@Override
	public void callBackAudioData(long userID, byte[] pcm, int size) {
		if (userID == device.getUserid()) {
			// Each PCM chunk is wrapped with a head holding its byte count before it is queued for
			// the player.
			CustomBufferHead head = new CustomBufferHead();
			CustomBufferData data = new CustomBufferData();
			head.length = size;
			head.startcode = 0x00FF00FF;
			data.head = head;
			data.data = pcm;
			audioBuffer.addData(data);
		}
	}

	@Override
	public void callBack_recordFile(int userid, int fileCount, int fileNo, String fileinfo) {
		if (userid == device.getUserid()) {
			try {
				// A missing key or malformed JSON throws JSONException, and that file is then left
				// out of the list.
				JSONObject obj = new JSONObject(fileinfo);
				WvrRecordModel model = new WvrRecordModel();
				model.setAlarmType(obj.getInt("AlarmType"));
				model.setChannel(obj.getInt("Channel"));
				model.setEndtime(obj.getString("EndTime"));
				String starttime = obj.getString("StartTime");
				try {
					// If the time does not match the pattern, the start time stays unset but the
					// entry is still listed.
					Date time = format.parse(starttime);
					model.setStarttime(format.format(time));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				model.setSize(obj.getInt("FileSize"));
				model.setFileName(obj.getString("FileName"));
				// Rows are named after the device mounted on that channel, or else the channel
				// label followed by its number, for example channel 3 gives the label plus "3".
				MountDevice mountDevice = device.getWvrMountDeviceMap().get(model.getChannel());
				if (mountDevice != null) {
					model.setName(mountDevice.getName());
				} else {
					model.setName(getResources().getString(R.string.wvr_ap_channel_lable)
							+ model.getChannel());
				}
				// The SDK calls from its own thread: the adapter's list changes on the main thread.
				freshHandler.post(new Runnable() { public void run() {
				listData.add(model);
				recordAdapter.notifyDataSetChanged();
				// The spinner goes only when the last file arrives (fileNo equals fileCount).
				// The delayed message 0 sent from onCreate shows whatever has arrived after 10 s,
				// even if that never happens.
				if (fileCount == fileNo) {
					freshHandler.sendEmptyMessage(0);
				}
				}});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created during construction of the activity on the main thread, so its messages run there
	 * and may touch views.
	 */
	private Handler freshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 0 can arrive twice, once from the 10-second delay and once after the last
			// file; each time it only refreshes the list and hides the spinner.
			if (msg.what == 0) {
				recordAdapter.notifyDataSetChanged();
				list_record_item.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.GONE);
			} else if (msg.what == 1) {
				// A progress of 0 means no position has been stored yet, and then the bars are
				// left alone.
				if (progress > 0) {
					play_record_seekbar.setProgress(progress);
					play_record_seekbar_full.setProgress(progress);
					// When the reported position reaches the size, for example 5000 of 5000, the
					// end is announced, the recording is stopped, and the control is set back to
					// play with progress at 0.
					if (progress >= model.getSize()) {
						showToast(getResources().getString(R.string.local_video_play_over));
						device.stopRecord(model.getFileName());
						progress = 0;
						isStart = false;
						play_item.setImageResource(R.drawable.play);
						play_text.setText(R.string.play_item_play);
					}
				}
			}
		}
	};

	/**
	 * Runs on the Timer's thread, so it only posts message 1 and leaves view updates to
	 * freshHandler.
	 */
	private class FrushTask extends TimerTask {
		@Override
		public void run() {
			freshHandler.sendEmptyMessage(1);
		}
	}
}
