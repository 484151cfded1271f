/*
 * Runs the last pairing step for a camera. It sends the Wi-Fi name and password to the device in
 * two ways at the same time: as an encoded sound played by VoicePlayer, and through ElianNative
 * smart connection. Meanwhile it keeps sending device searches and lists each newly found device.
 * Three Handlers created with the activity drive the timing: freshHandler counts the on-screen
 * number down from 60, handler repeats a device search every 4 s, and sendElianhandler starts the
 * smart-connection task once. Search replies arrive through CallBack_SearchDevice, are
 * deduplicated by device ID and appended to listData, which the adapter shows. Tapping a device
 * hands its DeviceModel to DeviceAddActivity; leaving the screen sets isExit and stops the loops
 * and transmitters.
 */
package hsl.p2pipcam.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mediatek.elian.ElianNative;

import hsl.p2pipcam.activity.adapter.SearchCameraAdapter;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.component.PullToRefreshListView;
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

public class WifiBindActivity extends BaseActivity implements PullToRefreshListView.OnRefreshListener {
	private ImageView wifi_conn1_item, wifi_conn2_item;
	private TextView num_item;

	private AnimationDrawable leftAnimationDrawable;
	private AnimationDrawable rightAnimationDrawable;
	private PullToRefreshListView list_devices;
	private SearchCameraAdapter searchCameraAdapter;
	private String wifi_name, wifi_pwd;
	/**
	 * Device IDs already listed, mapped to their MAC. Only the keys are read, to drop repeated
	 * search replies from the same device.
	 */
	private Map<String, String> macMap = new HashMap<String, String>();
	private DeviceManager deviceManager;
	private LinearLayout toast_view;
	private FrameLayout tosat_item;
	/**
	 * Backing list shared with searchCameraAdapter. It is appended to only through a Runnable
	 * posted to freshHandler, and freshHandler's notifyDataSetChanged calls make the adapter pick
	 * up the changes.
	 */
	private List<DeviceModel> listData = new ArrayList<DeviceModel>();
	/**
	 * Device kind taken from the intent. In initView, 0, 1 and 2 each pick a header icon; any
	 * other value keeps the layout's own image.
	 */
	private int type;
	private VoicePlayer player;
	private String key;

	/**
	 * Set when leaving the screen, so a search message already queued on handler stops instead of
	 * searching and rescheduling again.
	 */
	private boolean isExit = false;

	/**
	 * Sets the music stream to 60% of its maximum, with flag 0 so no volume UI is shown. For
	 * example, a maximum of 15 gives (int) 9.0 = 9.
	 */
	public void autoSetAudioVolumn() {
		AudioManager mAudioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * 0.6), 0);

	}

	/**
	 * Countdown shown on screen. freshHandler lowers it by one roughly every 1.1 s, so it reaches
	 * 0 after about 66 s; at that point the result list is revealed even if it is empty.
	 */
	private int num = 60;

	private ImageView type_item;

	static {
		// Loads the native voiceRecog library once, when the class is loaded, before any onCreate
		// runs.
		System.loadLibrary("voiceRecog");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_bind_screen);// 设置布局
		deviceManager = DeviceManager.getDeviceManager(this
				.getApplicationContext());
		// Hands this activity to the device manager for searching. onDestroy pairs this with
		// unInitSearchDevice.
		deviceManager.initSearchDevice(this);

		// type must be read before initView, because initView chooses the device icon from it.
		type = this.getIntent().getIntExtra("type", 0);
		initView();
		wifi_name = this.getIntent().getStringExtra("wifi_name");
		wifi_pwd = this.getIntent().getStringExtra("wifi_pwd");
		key = this.getIntent().getStringExtra("key");

		autoSetAudioVolumn();
		player = new VoicePlayer();
		// Nineteen values spaced 200 apart, from 4000 to 7600, given to the player for encoding.
		player.setFreqs(new int[] { 4000, 4200, 4400, 4600, 4800, 5000, 5200,
				5400, 5600, 5800, 6000, 6200, 6400, 6600, 6800, 7000, 7200,
				7400, 7600 });
		player.setListener(new VoicePlayerListener() {

			@Override
			public void onPlayStart(VoicePlayer arg0) {

			}

			@Override
			public void onPlayEnd(VoicePlayer arg0) {
				// Each time playback ends, a search pass is queued on handler 5 s later. That pass
				// then reschedules itself every 4 s until isExit is set.
				handler.sendEmptyMessageDelayed(0, 5000);

			}
		});
		// Encoding and playing the Wi-Fi name and password run on their own thread, so they do not
		// block the main thread.
		new Thread() {
			public void run() {
				super.run();
				player.play(
						DataEncoder.encodeSSIDWiFi(wifi_name, wifi_pwd), 1,
						200);
			};
		}.start();

		// The smart-connection send starts 5 s after creation and runs alongside the sound
		// playback.
		sendElianhandler.sendEmptyMessageDelayed(0, 5000);
	}
	
	/**
	 * One-shot trigger: it logs the native library and protocol versions, then starts
	 * SendElianTask so the native calls run off the main thread.
	 */
	private Handler sendElianhandler =new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int libVersion = ElianNative.GetLibVersion();
			int protoVersion =  ElianNative.GetProtoVersion();
			System.out.println("elian libVersion=="+libVersion+" protoVersion=="+protoVersion);
			new SendElianTask().execute();
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A pending trigger is removed first, so it cannot start a smart connection after
		// StopSmartConnection has run.
		sendElianhandler.removeMessages(0);
		ElianNative.StopSmartConnection();
		deviceManager.unInitSearchDevice();
		isExit = true;
		freshHandler.removeMessages(0);
		handler.removeMessages(0);
		// player.stop() runs on a new thread, like play(), so the main thread does not wait for
		// it.
		new Thread() {
			public void run() {
				super.run();
				player.stop();
			};
		}.start();
	}

	/**
	 * Loads the wifi_con_anim drawable into the left connector view and starts it. The cast
	 * requires that resource to be an animation list; startRightAnimation does the same for the
	 * right view.
	 */
	private void startLeftAnimation() {
		wifi_conn1_item.setImageResource(R.drawable.wifi_con_anim);
		leftAnimationDrawable = (AnimationDrawable) wifi_conn1_item
				.getDrawable();
		leftAnimationDrawable.start();
	}

	private void startRightAnimation() {
		wifi_conn2_item.setImageResource(R.drawable.wifi_con_anim);
		rightAnimationDrawable = (AnimationDrawable) wifi_conn2_item
				.getDrawable();
		rightAnimationDrawable.start();
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.wifi_bind_title_lable));
		setBackText(this.getResources().getString(R.string.back));
		hideFunction();
		type_item = (ImageView) findViewById(R.id.type_item);
		if (type == 0) {
			type_item.setImageResource(R.drawable.wifi_dev_con_icon);
		} else if (type == 1) {
			type_item.setImageResource(R.drawable.wifi_dev_bat_con_icon);
		} else if (type == 2) {
			type_item.setImageResource(R.drawable.wifi_dev_ipc_con_icon);
		}
		tosat_item = (FrameLayout) findViewById(R.id.tosat_item);
		toast_view = (LinearLayout) findViewById(R.id.toast_view);
		wifi_conn1_item = (ImageView) findViewById(R.id.wifi_conn1_item);
		wifi_conn2_item = (ImageView) findViewById(R.id.wifi_conn2_item);
		startLeftAnimation();
		startRightAnimation();
		num_item = (TextView) findViewById(R.id.num_item);

		// Shows 60 right away. The first decrement comes 1 s later, and each further one about 1.1
		// s after the previous.
		num_item.setText(num + "");
		freshHandler.sendEmptyMessageDelayed(0, 1000);
		// The first search pass runs 20 s after the screen opens; handler schedules every later
		// pass itself.
		handler.sendEmptyMessageDelayed(0, 20000);
		list_devices = (PullToRefreshListView) findViewById(R.id.list_devices);
		searchCameraAdapter = new SearchCameraAdapter(this, listData);
		list_devices.setAdapter(searchCameraAdapter);
		list_devices.setonRefreshListener(this);
		list_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Passes the chosen model to DeviceAddActivity and finishes this screen. It also
				// finishes every screen in voiceConnetActivits (the setup screens add themselves
				// to it) and clears the list, so back no longer returns into the setup flow.
				DeviceModel model = (DeviceModel) parent
						.getItemAtPosition(position);
				Intent intent = new Intent(WifiBindActivity.this,
						DeviceAddActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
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

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Parses one search reply as JSON with keys Mac, DeviceName, DeviceID, IP, Port, DeviceType
	 * and SmartConnect. A missing key or malformed text throws JSONException, which is logged and
	 * the reply dropped. A device is listed only if its ID is non-empty, not yet in macMap, and
	 * SmartConnect is non-zero; a second reply for an ID already listed is ignored.
	 */
	public void CallBack_SearchDevice(String DeviceInfo) {
		try {
			JSONObject obj = new JSONObject(DeviceInfo);
			String strMac = obj.getString("Mac");
			String strDeviceName = obj.getString("DeviceName");
			final String strDeviceID = obj.getString("DeviceID");
			String strIP = obj.getString("IP");
			int port = obj.getInt("Port");
			int type = obj.getInt("DeviceType");
			int smartconnect = obj.getInt("SmartConnect");
			System.out.println("DID="+strDeviceID+"    smartconnection==="+smartconnect);
			if (!macMap.containsKey(strDeviceID)
					&& !TextUtils.isEmpty(strDeviceID) && smartconnect!=0) {
				macMap.put(strDeviceID, strMac);
				DeviceModel model = new DeviceModel();
				model.setDevID(strDeviceID);
				model.setDevName(strDeviceName);
				model.setDevIP(strIP);
				model.setPort(port);
				model.setDevMac(strMac);
				model.setDeviceType(type);
				// The add is posted to freshHandler so listData changes on that handler's thread.
				// Message 3 is queued after it, so notifyDataSetChanged runs once the new entry is
				// already in the list.
				freshHandler.post(new Runnable() {
					public void run() {
						listData.add(model);
					}
				});
				freshHandler.sendEmptyMessage(3);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Search loop: each message 0 sends a search and queues the next one 4 s later. Once results
	 * exist, it swaps the waiting view for the list.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				if (isExit) {
					handler.removeMessages(0);
				} else {
					System.out.println("----------------开始搜索设备--------------");
					deviceManager.searchDevice();
					handler.sendEmptyMessageDelayed(0, 4000);
					if (listData.size() > 0) {
						list_devices.setVisibility(View.VISIBLE);
						toast_view.setVisibility(View.GONE);
						tosat_item.setVisibility(View.VISIBLE);
					}
				}
			}
		};
	};

	/**
	 * Message 0 drives the countdown and reveals the list when it reaches zero. Messages 2 and 3
	 * refresh the adapter and reveal the list when it is non-empty. Message 4 ends the
	 * pull-to-refresh indicator.
	 */
	private Handler freshHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				if (num == 0) {
					searchCameraAdapter.notifyDataSetChanged();
					list_devices.setVisibility(View.VISIBLE);
					toast_view.setVisibility(View.GONE);
					tosat_item.setVisibility(View.VISIBLE);

				} else {
					num--;
					num_item.setText(num + "");
					freshHandler.sendEmptyMessageDelayed(0, 1100);
				}
			} else if (msg.what == 2) {
				searchCameraAdapter.notifyDataSetChanged();
				if (listData.size() > 0) {
					list_devices.setVisibility(View.VISIBLE);
					toast_view.setVisibility(View.GONE);
					tosat_item.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == 3) {
				searchCameraAdapter.notifyDataSetChanged();
				if (listData.size() > 0) {
					list_devices.setVisibility(View.VISIBLE);
					toast_view.setVisibility(View.GONE);
					tosat_item.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == 4) {
				list_devices.onRefreshComplete();
			}
		}
	};
	
	/**
	 * Starts smart connection on a background thread with the name, password and key from the
	 * intent, calling InitSmartConnection before each start.
	 */
	private class SendElianTask extends AsyncTask<Void,Void,Void>{

		@Override
		protected Void doInBackground(Void... params) {
			System.out.println("send Elian ssid=="+wifi_name);
			ElianNative.InitSmartConnection(null, 0, 1);
			ElianNative.StartSmartConnection(wifi_name, wifi_pwd, key);
			
			return null;
		}
		
	}

	@Override
	public void onRefresh() {
		deviceManager.searchDevice();
		freshHandler.sendEmptyMessageDelayed(4, 6000);
	}

	@Override
	public void onListViewTouch() {

	}

	@Override
	protected void back() {
		Intent intent = new Intent(this, DeviceAddActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		isExit = true;
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key follows the same route as back().
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, DeviceAddActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			isExit = true;
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
