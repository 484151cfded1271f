/*
 * Shows up to four camera streams mounted on one recorder device, in a landscape grid. onCreate
 * looks the device up by the intent's "did", registers this activity as the play listener, and
 * asks the device for its mounted cameras. callBackMountDevice turns the JSON reply into
 * MountDevice objects keyed by channel and schedules handler message 0. Message 0 runs
 * InitStreamTask off the main thread, which binds channels 0 to 3 to the four renders, starts
 * their streams and arms a six-second message 3. The first initComplete sets isLoaded and posts
 * message 1 to hide the progress layout. If message 3 finds isLoaded still false, the activity
 * closes, and onDestroy stops and destroys every entry in the map.
 */
package hsl.p2pipcam.activity;

import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.MountDevice;
import hsl.p2pipcam.manager.listener.WvrDevicePlayListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class WvrDevicePlayActivity extends BaseActivity implements WvrDevicePlayListener,MyRender.RenderListener,
		View.OnTouchListener, GestureDetector.OnGestureListener,GestureDetector.OnDoubleTapListener {
	private Device device;
	private MyRender renderOne,renderTwo,renderThree,renderFour;
	private GLSurfaceView myglsurfaceview_one,myglsurfaceview_two,
	myglsurfaceview_three, myglsurfaceview_four;
	/**
	 * Keyed by the "channel" value from the JSON reply; InitStreamTask reads only keys 0 to 3, but
	 * onDestroy walks every entry, so any other channel is still stopped and destroyed.
	 */
	private Map<Integer, MountDevice> wvrMountDeviceMap = new HashMap<Integer, MountDevice>();
	/**
	 * Set once, by the first initComplete; message 3 reads it to decide whether the screen stays
	 * open.
	 */
	private boolean isLoaded= false;
	private DeviceManager deviceManager;
	private LinearLayout progressItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.wvr_device_play_screen);
		initView();
		String did = getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setWvrDevicePlayListener(this);
		device = deviceManager.getDevice(did);
		// Nothing is shown until callBackMountDevice fills wvrMountDeviceMap and posts message 0.
		device.getWvrMountDevice();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping a pending message 0 keeps InitStreamTask from starting streams after the
		// mounted devices below are stopped and destroyed.
		frushHandler.removeMessages(0);
		Iterator<Entry<Integer, MountDevice>> iterator = wvrMountDeviceMap.entrySet().iterator();
		while(iterator.hasNext()){
			MountDevice model = iterator.next().getValue();
			model.stopPlayWvrStream();
			model.destoryWvrMountDevice();
		}
	}

	private void initView() {
		myglsurfaceview_one = (GLSurfaceView) findViewById(R.id.myglsurfaceview_one);
		myglsurfaceview_two = (GLSurfaceView) findViewById(R.id.myglsurfaceview_two);
		myglsurfaceview_three = (GLSurfaceView) findViewById(R.id.myglsurfaceview_three);
		myglsurfaceview_four = (GLSurfaceView)findViewById(R.id.myglsurfaceview_four);
		renderOne = new MyRender(myglsurfaceview_one);
		renderOne.setListener(this);
		renderTwo = new MyRender(myglsurfaceview_two);
		renderTwo.setListener(this);
		renderThree = new MyRender(myglsurfaceview_three);
		renderFour = new MyRender(myglsurfaceview_four);
		myglsurfaceview_one.setRenderer(renderOne);
		myglsurfaceview_two.setRenderer(renderTwo);
		myglsurfaceview_three.setRenderer(renderThree);
		myglsurfaceview_four.setRenderer(renderFour);
		progressItem = (LinearLayout) findViewById(R.id.progressLayout);
	}

	/**
	 * The handler is created during activity construction, so its messages run on the main thread.
	 * Codes: 0 starts the streams, 1 hides the progress layout, 3 is the load timeout.
	 */
	private Handler frushHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				InitStreamTask task = new InitStreamTask();
				// A new task is built for each message because an AsyncTask instance can be
				// executed only once.
				task.execute();
			} else if(msg.what == 1){
				progressItem.setVisibility(View.GONE);
			} else if(msg.what == 3){
				// close the screen if no stream has delivered a frame yet
				if(!isLoaded){
					finish();
				}
			}
		}
		
	};

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// Returning false leaves every touch unconsumed.
		return false;
	}

	private class InitStreamTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Keys 0 to 3 map by position onto renderOne to renderFour; a missing key gives
				// null and that slot is left without a stream.
				MountDevice model1 = wvrMountDeviceMap.get(0);
				MountDevice model2 = wvrMountDeviceMap.get(1);
				MountDevice model3 = wvrMountDeviceMap.get(2);
				MountDevice model4 = wvrMountDeviceMap.get(3);
				if(model1 != null){
					// callBackMountDevice already called createWvrMountDevice; it is called again
					// here only when the user id still reads -1.
					if(model1.getUserid() == -1){
						model1.createWvrMountDevice();
					}
					model1.setWvrRender(renderOne);
					model1.startPlayWvrStream(2);
					// The 200 ms sleep after each of the first three channels adds up to about 600
					// ms before the timeout is armed when all four are present.
					Thread.sleep(200);
				}
				if (model2 != null) {
					if(model2.getUserid() == -1){
						model2.createWvrMountDevice();
					}
					model2.setWvrRender(renderTwo);
					model2.startPlayWvrStream(2);
					Thread.sleep(200);
				}
				if (model3 != null) {
					if(model3.getUserid() == -1){
						model3.createWvrMountDevice();
					}
					model3.setWvrRender(renderThree);
					model3.startPlayWvrStream(2);
					Thread.sleep(200);
				}
				if(model4 != null){
					if(model4.getUserid() == -1){
						model4.createWvrMountDevice();
					}
					model4.setWvrRender(renderFour);
					model4.startPlayWvrStream(2);
				}
				// The timeout counts from the last start. With an empty map nothing is started, no
				// frame arrives, and the activity finishes after 6 s.
				frushHandler.sendEmptyMessageDelayed(3, 6000);
			} catch (InterruptedException e) {
				// An interruption skips the remaining channels and also the timeout message.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

	}

	@Override
	public boolean onDoubleTap(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	
	@Override
	public void callBackMountDevice(int userid, String info) {
		// Replies for any other user id are ignored.
		long deviceUserId = device.getUserid();
		try {
			if(deviceUserId == userid){
				JSONObject recv_obj = new JSONObject(info);
				// Each element needs "channel" and "alias". A missing key throws JSONException, so
				// message 0 is never sent, while entries already parsed stay in the map.
				JSONArray mount_camras = recv_obj.getJSONArray("mount_camras");
				for (int j = 0; j < mount_camras.length(); j++) {
					JSONObject camera = mount_camras.getJSONObject(j);
					MountDevice mountDevice = new MountDevice();
					mountDevice.setChannel(camera.getInt("channel"));
					mountDevice.setName(camera.getString("alias"));
					mountDevice.setDeviceModel(device.getDeviceModel());
					mountDevice.createWvrMountDevice();
					// A repeated channel replaces the earlier entry for that key.
					wvrMountDeviceMap.put(mountDevice.getChannel(), mountDevice);
				}
				// Sent even when the array is empty; streams start one second after the reply.
				frushHandler.sendEmptyMessageDelayed(0, 1000);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void initComplete(int size, int width, int height) {
		// Only the first frame posts message 1, and later calls do nothing. The view change goes
		// through the handler so it runs on the main thread.
		if (!isLoaded) {
			isLoaded = true;
			frushHandler.sendEmptyMessage(1);
		}
	}
	
	@Override
	public void takePicture(byte[] photoBuffer, int width, int height) {
	}

	@Override
	public void callBackParams(int userID, String info, int type) {
	}

	@Override
	public void callBackAudioData(long userID, byte[] pcm, int size) {
	}

	@Override
	public void smartAlarmNotify(long userid, String message, int channel,
			int nType) {
	}

	@Override
	public void deviceStatusChange(long userid, int status) {
	}

	@Override
	public void smartAlarmCodeGetParamsResult(long userid, String result) {
	}
}
