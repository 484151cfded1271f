/*
 * Runs the live view for a doorbell camera: it shows the device's video through a GL renderer,
 * plays its audio, and offers push-to-talk, snapshots, recording, a door lock toggle and hang-up.
 * Stream start and stop and recorder creation run on one worker thread fed by a queue of numeric
 * codes. Device callbacks reach the views through a Handler that runs on the main thread. The
 * button handler and the video callback share the recording flags: a press only requests
 * recording, and frames arriving afterwards mark it as started and feed the recorder.
 * DeviceManager.isDoorBellCalling is cleared whenever the screen is destroyed.
 */
package hsl.p2pipcam.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.PlayListener;
import hsl.p2pipcam.util.CustomBufferData;
import hsl.p2pipcam.util.CustomBufferHead;
import hsl.p2pipcam.util.FileHelper;
import hsl.p2pipcam.util.VideoRecorder;

import java.nio.ByteBuffer;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class DoorbellPlayActivity1 extends BaseActivity implements View.OnClickListener, View.OnTouchListener, PlayListener, MyRender.RenderListener{
	private DeviceManager deviceManager;
	private TextView title_item;
	private TextView notice_item;
	private GLSurfaceView glSurfaceView;
	private MyRender myRender;
	private LinearLayout progressLayout;
	
	private Button speakBtn;
	private Button photoBtn;
	private Button recorderBtn;
	private Button dockBtn;
	private Button callBtn;
	
	private Device device;
	
	private OptThread optThread;
	
	/**
	 * Guards initComplete: the frame size is stored only while this is false.
	 */
	private boolean isChange = false;
	/**
	 * Frame size reported by initComplete; later passed to VideoRecorder as height, then width.
	 */
	private int width;
	private int height;
	
	private VideoRecorder videoRecorder;
	/**
	 * Set to false as soon as recording is requested, before any frame has arrived.
	 */
	private boolean isRecordStopped = true;// 是否停止录像
	/**
	 * Becomes true only when a video frame arrives after a request, and it blocks back and hang-up
	 * while set.
	 */
	private boolean isStartRecording = false;// 是否开始录像
	private boolean isAudioClosed = true;// 是否关闭音频
	private long curRecordVideoTime = 0;
	private String videoPath;// 录象文件路径
	private boolean isLock = false;// 门锁是否开启
	
	/**
	 * Header start code stamped on every audio buffer passed to device.addAudioData.
	 */
	private static final int AUDIO_BUFFER_START_CODE = 0xff00ff;
	private int tag = 0;
	private boolean isOpened = false;
	/**
	 * Set on the first talk press; onDestroy then releases the device's record resources.
	 */
	private boolean isSpeaking = false;//是否在说话
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.doorbell_play_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setPlayListener(this);
		
		tag = getIntent().getIntExtra("tag", 0);
		
		String did = getIntent().getStringExtra("did");
		// finish() alone does not return, so the return after it keeps a null device from device.setRender
		// below.
		device = deviceManager.getDevice(did);
		if(device == null){
			finish();
			return;
		}
		initView();
		// The renderer and recorder are attached before the worker queues the stream start below.
		device.setRender(myRender);
		device.initRecorder();
		title_item.setText(device.getDeviceModel().getDevName());
		
		optThread = new OptThread();
		optThread.start();
		// Code 0 starts the stream on the worker thread, so the device calls stay off the UI
		// thread.
		optThread.notifyOpt(0);
	}
	
	/**
	 * Vibrates for 200 ms as feedback for the speak, lock and hang-up buttons.
	 */
	private void virbate(){
		Vibrator vibrator=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
        	if(isStartRecording){
        		showToast(getResources().getString(R.string.ptz_takevideo_show));
        		// While recording, the key is not passed to the default handling but is
        		// consumed, and the doorbell flag is left set.
        		return true;
        	}
        	DeviceManager.isDoorBellCalling = false;
        	finish();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Runs device operations one at a time in the order they were queued. Each operation runs
	 * while the queue lock is held, so notifyOpt called from the UI blocks until the current
	 * operation finishes.
	 */
	private class OptThread extends Thread{
		private boolean isRunning = true;
		private Vector<Integer> queue = new Vector<Integer>();
		
		public OptThread(){
		}
		
		@Override
		public void run() {
			while(isRunning){
				synchronized(queue){
					// Waits only when nothing is queued; stopTask wakes the thread with an empty
					// queue, so the second isEmpty check stops it from removing from an empty
					// list.
					if(queue.isEmpty()){
						try {
							queue.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if(!queue.isEmpty()){
						int opt = queue.remove(0);
						// Code 0 starts the stream, sets two camera parameters and starts audio;
						// code 1 stops the stream; code 4 creates and starts a recorder. Any other
						// code is dropped.
						if(opt == 0){//初始化画面
							device.startPlayStream(1);
							device.setCameraParam(13, 1024);
							device.setCameraParam(6, 15);
							device.startPlayAudio();
						}else if(opt == 1){//退出
							device.stopPlayStream();
						}else if(opt == 4){//录视频
							videoRecorder = new VideoRecorder(device, DoorbellPlayActivity1.this, height, width);
							videoRecorder.start();
						}
					}
				}
			}
		}
		
		public void notifyOpt(int opt){
			synchronized(queue){
				queue.add(opt);
				queue.notify();
			}
		}
		
		public void stopTask(){
			synchronized(queue){
				// Flag and notify happen under the lock, so a thread about to wait cannot miss the
				// wake-up.
				isRunning = false;
				queue.notify();
			}
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onCreate returned early, so there is no worker or stream to stop.
		if(device == null){
			DeviceManager.isDoorBellCalling = false;
			return;
		}
		// Stop is queued before stopTask, but the loop may leave before handling it, so the stream
		// is stopped below as well.
		optThread.notifyOpt(1);
		optThread.stopTask();
		optThread = null;
		if(!isRecordStopped && videoRecorder != null){
			videoRecorder.stopRecorder();
		}
		if(isSpeaking){
			device.releaseRecord();
		}
		device.stopPlayAudio();
		device.stopPlayStream();
		device.setPlaying(false);
		DeviceManager.isDoorBellCalling = false;
	}
	
	@Override
	protected void back() {
		if(isStartRecording){
    		showToast(getResources().getString(R.string.ptz_takevideo_show));
    		return;
    	}
		DeviceManager.isDoorBellCalling = false;
    	finish();
	}
	
	private void initView(){
		title_item = (TextView)findViewById(R.id.title_item);
		
		glSurfaceView = (GLSurfaceView)findViewById(R.id.doorbell_glsurfaceview);
		myRender = new MyRender(glSurfaceView);
		myRender.setListener(this);
		glSurfaceView.setRenderer(myRender);
		progressLayout = (LinearLayout)findViewById(R.id.progressLayout);
		
		speakBtn = (Button)findViewById(R.id.doorbell_speak_btn);
		photoBtn = (Button)findViewById(R.id.doorbell_photo_btn);
		recorderBtn = (Button)findViewById(R.id.doorbell_recorder_btn);
		dockBtn = (Button)findViewById(R.id.doorbell_dock_btn);
		dockBtn.setBackgroundResource(R.drawable.doorbell_dock_normal);
		callBtn = (Button)findViewById(R.id.doorbell_call_btn);
		
		notice_item = (TextView)findViewById(R.id.notice_item);
		
		speakBtn.setOnTouchListener(this);
		photoBtn.setOnClickListener(this);
		recorderBtn.setOnClickListener(this);
		dockBtn.setOnClickListener(this);
		callBtn.setOnClickListener(this);
	}
	
	/**
	 * Built during activity construction, so it posts to the main thread. Codes: 0 hides the
	 * loading bar, 1 shows the storage notice while recording, 2 hides the notice, 3 queues a
	 * stream stop and finishes.
	 */
	private Handler freshHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				progressLayout.setVisibility(View.GONE);
			}else if(msg.what == 1){
				showToastMsg(getResources().getString(R.string.sdcard_2_inserted));
			}else if(msg.what == 2){
				hideToastMsg();
			}else if(msg.what == 3){
				if(optThread != null){
					optThread.notifyOpt(1);
				}
				finish();
			}
		}
	};
	
	private void showToastMsg(String msg){
		notice_item.setVisibility(View.VISIBLE);
		notice_item.setText(msg);
	}
	
	private void hideToastMsg(){
		notice_item.setVisibility(View.GONE);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			isSpeaking = true;
			virbate();
			showToastMsg(getResources().getString(R.string.doorbell_speaker_lable));
			device.stopPlayAudio();
			device.startTalk();
			device.stopTalk();
			device.startTalk();
			speakBtn.setBackgroundResource(R.drawable.doorbell_speak_pressed);
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			hideToastMsg();
			device.stopTalk();
			device.startPlayAudio();
			speakBtn.setBackgroundResource(R.drawable.doorbell_speak_normal);
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		if(R.id.doorbell_photo_btn == view.getId()){
			takePicture();
		}else if(R.id.doorbell_recorder_btn == view.getId()){
			recordVideo();
		}else if(R.id.doorbell_dock_btn == view.getId()){
			try {
				virbate();
				// Each press flips the lock: cmd 1 is sent when isLock was false and cmd 0 when it
				// was true, both as a JSON string such as {"cmd":1}.
				if(!isLock){
					showToastMsg(getResources().getString(R.string.doorbell_lock_lable));
					isLock = true;
					isOpened = true;
					JSONObject obj = new JSONObject();
					obj.put("cmd", 1);
					device.setDoorBellOnOff(obj.toString());
					dockBtn.setBackgroundResource(R.drawable.doorbell_open_dock_normal);
				}else{
					isLock = false;
					JSONObject obj = new JSONObject();
					obj.put("cmd", 0);
					device.setDoorBellOnOff(obj.toString());
					showToastMsg(getResources().getString(R.string.doorbell_unlock_lable));
					dockBtn.setBackgroundResource(R.drawable.doorbell_dock_normal);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Both branches leave a notice on screen, so it is hidden after 2 s.
			freshHandler.sendEmptyMessageDelayed(2, 2 * 1000);
		}else if(R.id.doorbell_call_btn == view.getId()){
			if(isStartRecording){
	    		showToast(getResources().getString(R.string.ptz_takevideo_show));
	    	}else{
				showToastMsg(getResources().getString(R.string.doorbell_hang_up_lable));
				// Finishing is delayed by 1 s so the hang-up notice is seen first.
				freshHandler.sendEmptyMessageDelayed(3, 1 * 1000);
				virbate();
			}
		}
	}
	
	/**
	 * Toggles playback audio; only the closing notice is hidden automatically, after 2 s.
	 */
	private void openAudio(){
		if(isAudioClosed){
			isAudioClosed = false;
			device.startPlayAudio();
			showToastMsg(getResources().getString(R.string.doorbell_open_audio_lable));
		}else{
			isAudioClosed = true;
			device.stopPlayAudio();
			showToastMsg(getResources().getString(R.string.doorbell_close_audio_lable));
			freshHandler.sendEmptyMessageDelayed(2, 2 * 1000);
		}
	}
	
	/**
	 * Without mounted storage only a toast is shown and nothing is captured.
	 */
	private void takePicture(){
		if(FileHelper.isSDCardMounted()){
			device.capturePicture(this);
			try{
				MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.photoshutter);
				mediaPlayer.start();
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}catch(IllegalStateException e){
				e.printStackTrace();
			}
			showToastMsg(getResources().getString(R.string.ptz_takepic_ok));
			freshHandler.sendEmptyMessageDelayed(2, 2 * 1000);
		}else{
			showToast(getResources().getString(R.string.local_picture_show_sd));
		}
	}
	
	/**
	 * The first press requests recording through worker code 4. A later press stops it only after
	 * 10 s: started at t=0, a press at 4 s gives 4000 < 10000 and only a toast, while a press at
	 * 12 s stops the recorder and resets both flags.
	 */
	private void recordVideo(){
		if(isRecordStopped){
			if(!isStartRecording){
				isRecordStopped = false;
				curRecordVideoTime = System.currentTimeMillis();
				recorderBtn.setBackgroundResource(R.drawable.doorbell_recorder_pressed);
				optThread.notifyOpt(4);
			}
		}else{
			if((System.currentTimeMillis() - curRecordVideoTime) < 10 * 1000){
				showToast(getResources().getString(R.string.play_videoing_show));
			}else{
				videoRecorder.stopRecorder();
				isRecordStopped = true;
				isStartRecording = false;
				freshHandler.sendEmptyMessageDelayed(2, 1 * 1000);
				recorderBtn.setBackgroundResource(R.drawable.doorbell_recorder_normal);
			}
		}
	}

	@Override
	public void cameraGetParamsResult(long userid, String content) {
		
	}

	@Override
	public void callBackAudioData(long userID, byte[] pcm, int size) {
		// Only data from this screen's device is handled; the PCM is wrapped with a header holding
		// its size and the start code.
		if(userID == device.getUserid()){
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
	public void callBackVideoData(long userID, byte[] data, int type, int length) {
		// Frames count only while a recording is requested; the first one marks recording as
		// started, and each one re-sends the storage notice.
		if(userID == device.getUserid() && !isRecordStopped){
			isStartRecording = true;
			if(videoRecorder != null)
				videoRecorder.callBackVideoData(data, type, length);
			freshHandler.sendEmptyMessage(1);
		}
	}

	@Override
	public void initComplete(int size, int width, int height) {
		if(!isChange){
			this.width = width;
			this.height = height;
			freshHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void takePicture(byte[] data, int width, int height) {
		// RGB565 uses 2 bytes per pixel, so a 640x480 frame needs 614400 bytes, which is what
		// copyPixelsFromBuffer reads for that bitmap.
		byte[] rgbData = new byte[width * height * 2];
		device.YUV420ToRGB565(data, rgbData, width, height);
        ByteBuffer buffer = ByteBuffer.wrap(rgbData);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.copyPixelsFromBuffer(buffer);
		device.savePicture(this, bitmap);
	}

	@Override
	public void smartAlarmCodeGetParamsResult(long userid, String params) {
		
	}

	@Override
	public void smartAlarmNotify(long userid, String msg) {
	}

}
