/*
 * Sends the Wi-Fi name and password from the previous screen to a camera as sound, then searches
 * for cameras that report a smart connection and lists the ones not already added. onCreate starts
 * playback on a worker thread. When playback ends, the player listener schedules TaskRunnable,
 * which asks DeviceManager to search every 3 seconds until the activity finishes.
 * CallBack_SearchDevice takes each device report as JSON text, filters it, and posts list changes
 * to freshHandler so listData only changes on that handler's thread. freshHandler also runs a
 * countdown that keeps the loading view up until num reaches zero or a device appears. Picking a
 * device opens DeviceAddActivity and closes the whole connection flow.
 */
package hsl.p2pipcam.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hsl.p2pipcam.activity.adapter.SearchCameraAdapter;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;
import voice.encoder.VoicePlayerListener;

/**
 *声波连接
 */
public class VoiceBindActivity extends BaseActivity {
	/**
	 * Countdown value shown in num_item, lowered once per freshHandler message 0. The first tick
	 * comes after 1.5 s and each later one 2 s apart, so the 15th decrement reaches 0 at 29.5 s.
	 * The tick at 31.5 s then reveals the list.
	 */
	private int num = 15;
	private TextView num_item;
	private String wifi_name, wifi_pwd;
	static {
		// Loads the native voiceRecog library when the class is first initialised, before any
		// instance is created.
		System.loadLibrary("voiceRecog");
	}
	private ImageView loading;
	private AnimationDrawable animationDrawable;
	private LinearLayout loading_view;
	private ListView list_devices;
	/**
	 * Maps device ID to MAC and acts as the seen set. Each ID is handled at most once per screen,
	 * even if it is rejected because it is already in DeviceManager.
	 */
	private Map<String, String> macMap = new HashMap<String, String>();
	private SearchCameraAdapter searchCameraAdapter;
	/**
	 * Backing list shared with the adapter; entries are added only by runnables posted to
	 * freshHandler, followed by message 3 to refresh the adapter.
	 */
	private List<DeviceModel> listData = new ArrayList<DeviceModel>();
	private DeviceManager deviceManager;
	/**
	 * Drives only the TaskRunnable search loop, so onDestroy can cancel that loop by callback
	 * without touching freshHandler's messages.
	 */
	private Handler handler = new Handler();
	private TaskRunnable taskRunnable = new TaskRunnable();
	private VoicePlayer player;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_bind_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// Registers this activity with the manager before any search is started by TaskRunnable.
		deviceManager.initSearchDevice(this);
		initView();
		wifi_name = getIntent().getStringExtra("wifi_name");
		wifi_pwd = getIntent().getStringExtra("wifi_pwd");
		autoSetAudioVolumn(); // 音量设置为 max 的 0.9
		player = new VoicePlayer();
		// Nineteen tone frequencies, 4000 to 7600 Hz in 200 Hz steps, used by the player when
		// sounding the encoded data.
		player.setFreqs(new int[] { 4000, 4200, 4400, 4600, 4800, 5000, 5200,
				5400, 5600, 5800, 6000, 6200, 6400, 6600, 6800, 7000, 7200, 7400, 7600 });
		player.setListener(new VoicePlayerListener() {
			@Override
			public void onPlayStart(VoicePlayer voicePlayer) {
			}
			@Override
			public void onPlayEnd(VoicePlayer voicePlayer) {
				// The search loop starts only 5 seconds after the sound finishes, never while it
				// is playing.
				handler.postDelayed(taskRunnable, 5000);
			}
		});
		// Playback runs off the main thread. It reads wifi_name and wifi_pwd, so both are taken
		// from the intent before this thread starts.
		new Thread() {
			@Override
			public void run() {
				super.run();
				player.play(DataEncoder.encodeSSIDWiFi(wifi_name, wifi_pwd), 1, 200);
			}
		}.start();
	}
	
	/**
	 * 音量设置为 max 的 0.9
	 */
	public void autoSetAudioVolumn() {
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int amMaxVolumn = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The product is truncated. For example, a maximum of 15 gives (int) 13.5 = 13.
		int amValue = (int) ((double) amMaxVolumn * 0.9);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, amValue, 0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending countdown ticks and the search loop so neither touches views after
		// destruction; stopping the player is also moved off the main thread.
		freshHandler.removeMessages(0);
		handler.removeCallbacks(taskRunnable);
		new Thread(){
			@Override
			public void run() {
				super.run();
				player.stop();
			}
		}.start();
	}
	
	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.voice_bind_title_lable));
		setBackText(getResources().getString(R.string.back));
		hideFunction();
		loading_view = (LinearLayout) findViewById(R.id.loading_view);
		loading = (ImageView) findViewById(R.id.loading);
		loading.setImageResource(R.drawable.voice_con_anim);
		animationDrawable = (AnimationDrawable) loading.getDrawable();
		animationDrawable.start();
		num_item = (TextView) findViewById(R.id.num_item);
		num_item.setText(num + "");
		freshHandler.sendEmptyMessageDelayed(0, 1500);
		list_devices = (ListView) findViewById(R.id.list_devices);
		searchCameraAdapter = new SearchCameraAdapter(this, listData);
		list_devices.setAdapter(searchCameraAdapter);
		list_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DeviceModel model = (DeviceModel) parent.getItemAtPosition(position);
				Intent intent = new Intent(VoiceBindActivity.this, DeviceAddActivity.class);
				// After starting DeviceAddActivity, this screen and every activity registered in
				// voiceConnetActivits are finished. The list is then cleared so it holds no
				// finished activities.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("model", model);
				startActivity(intent);
				finish();
				for (Activity activity : voiceConnetActivits) {
					activity.finish();
				}
				voiceConnetActivits.clear();
			}
		});
	}

	/**
	 * Any missing key throws JSONException, which is printed and drops that report. A report is
	 * used only if DeviceID is non-empty, SmartConnect is nonzero and the ID is unseen. Example: a
	 * report with SmartConnect 0 is not recorded, so a later report of the same ID with
	 * SmartConnect 1 is still listed.
	 */
	public void CallBack_SearchDevice(String DeviceInfo) {
		try {
			JSONObject obj = new JSONObject(DeviceInfo);
			String strMac = obj.getString("Mac");
			String strDeviceName = obj.getString("DeviceName");
			String strDeviceID = obj.getString("DeviceID");
			String strIP = obj.getString("IP");
			int port = obj.getInt("Port");
			int type = obj.getInt("DeviceType");
			int smartconnect = obj.getInt("SmartConnect");
			System.out.println("DID=" + strDeviceID + "    "
					+ "smartconnection===" + smartconnect);
			boolean isExits = false;
			if (!macMap.containsKey(strDeviceID)
					&& !TextUtils.isEmpty(strDeviceID)
					&& smartconnect != 0) {
				macMap.put(strDeviceID, strMac);
				DeviceModel model = new DeviceModel();
				model.setDevID(strDeviceID);
				model.setDevName(strDeviceName);
				model.setDevIP(strIP);
				model.setPort(port);
				model.setDevMac(strMac);
				model.setDeviceType(type);
				for (Device d : deviceManager.getDeviceList()) {
					if (d.getDeviceModel().getDevID().equals(strDeviceID)) {
						isExits = true;
						break;
					}
				}
				if (!isExits) {
					// The add is posted before message 3 is sent to the same queue, so the adapter
					// refresh runs after the item is in listData.
					freshHandler.post(new Runnable() {
						public void run() {
							listData.add(model);
						}
					});
					freshHandler.sendEmptyMessage(3);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private Handler freshHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Countdown tick. At zero it shows the list, even if it is empty, and stops
			// rescheduling; otherwise it decrements and schedules the next tick.
			if (msg.what == 0) {
				if (num == 0) {
					searchCameraAdapter.notifyDataSetChanged();
					loading_view.setVisibility(View.GONE);
					list_devices.setVisibility(View.VISIBLE);
				} else {
					num -= 1;
					num_item.setText(num + "");
					freshHandler.sendEmptyMessageDelayed(0, 2000);
				}
			} else if (msg.what == 2) {
				searchCameraAdapter.notifyDataSetChanged();
				if (listData.size() > 0) {
					loading_view.setVisibility(View.GONE);
					list_devices.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == 3) {
				searchCameraAdapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Each run starts a search and reschedules itself 3 s later, continuing after the countdown
	 * ends. It stops once the activity is finishing or onDestroy removes it, and it reveals the
	 * list as soon as listData has an entry.
	 */
	private class TaskRunnable implements Runnable {
		public void run() {
			if (isFinishing()) {
				return;
			}
			System.out.println("正在搜索..........................");
			deviceManager.searchDevice();
			handler.postDelayed(taskRunnable, 3000);
			if (listData.size() > 0) {
				loading_view.setVisibility(View.GONE);
				list_devices.setVisibility(View.VISIBLE);
			}
		}
	}
}
