/*
 * Shows the smart-alarm rooms of one camera in a pull-to-refresh list and lets the user switch
 * alarm audio on or off for all rooms, or clear all alarm settings. Room names come from a
 * resource string array. The device's reply to getSmartAlarmCamList arrives in
 * smartAlarmCodeGetParamsResult, which fills the matching room models and posts message 0 to
 * freshHandler so the list is redrawn on the main thread. Each change (audio toggles, clear) is
 * followed by a delayed message 1 or 2 that asks the device for the list again. The screen then
 * shows what the device reports, not what was requested.
 */
package hsl.p2pipcam.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import hsl.p2pipcam.activity.adapter.AudioSettingAdapter;
import hsl.p2pipcam.activity.adapter.RoomAdapter;
import hsl.p2pipcam.bean.RoomModel;
import hsl.p2pipcam.component.PullToRefreshListView;
import hsl.p2pipcam.component.PullToRefreshListView.OnRefreshListener;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.SmartAlarmSetListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class SettingSmartAlarmActivity extends BaseActivity implements
		SmartAlarmSetListener, OnRefreshListener {

	private PullToRefreshListView roomListView;
	private RoomAdapter roomAdapter;
	private List<RoomModel> listData = new ArrayList<RoomModel>();
	private DeviceManager deviceManager;
	private Device device;
	private String[] roomArr = null;
	private PopupWindow audioSettingWindow;
	private List<RoomModel> audioListData = new ArrayList<RoomModel>();
	private AudioSettingAdapter audioSettingAdapter;
	private GridView settingView;
	
	/**
	 * Main-thread handler through which all list updates and reloads pass. Message 0 ends the
	 * progress dialog and the pull-to-refresh and redraws the list. Message 1 asks the device for
	 * the alarm list again. Message 2 finishes a clear by hiding the dialog, reloading and showing
	 * a success toast. initView also hands it to the adapter.
	 */
	private Handler freshHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				hideProgressDialog();
				roomListView.onRefreshComplete();
				roomAdapter.notifyDataSetChanged();
			}else if(msg.what == 1){
				device.getSmartAlarmCamList();
			}else if(msg.what ==2){
				hideProgressDialog();
				device.getSmartAlarmCamList();
				showToast(getResources().getString(R.string.smart_clear_suc_lable));
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_smart_alarm_screen);
		String did = getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// Registering before the first request lets the device's reply reach this activity.
		deviceManager.setSmartAlarmSetListener(this);
		device = deviceManager.getDevice(did);
		initView();
		device.getSmartAlarmCamList();
		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
		// Fallback: the dialog and refresh state are cleared after 5 s even if the device never
		// answers; a reply sends the same message 0 earlier.
		freshHandler.sendEmptyMessageDelayed(0, 5000L);		
	}

	/**
	 * Builds one RoomModel per name in room_arr. List position i is later matched to zone i of the
	 * device reply and to audio command 20 + i.
	 */
	private void initData() {
		roomArr = getResources().getStringArray(
				R.array.room_arr);
		for(String name:roomArr){
			RoomModel model = new RoomModel();
			model.setName(name);
			listData.add(model);
		}
	}

	private void initView() {
		initData();
		initHeaderView();
		setTitleText(getResources().getString(R.string.alerm_setting));
		setBackText(getResources().getString(R.string.back));
		setfunctionText(getResources().getString(R.string.smart_audio_setting_lable));		
		roomListView = (PullToRefreshListView) findViewById(R.id.room_list_view);
		roomAdapter = new RoomAdapter(this, listData, device);
		roomListView.setAdapter(roomAdapter);
		roomAdapter.setHandler(freshHandler);
		roomListView.setonRefreshListener(this);
	}
	
	
	private void initAudioData(){
		audioListData.clear();
		audioListData.addAll(listData);
		RoomModel model = new RoomModel();
		model.setName(getResources().getString(R.string.smart_clear_lable));
		audioListData.add(model);
	}
	
	/**
	 * Sends one audio toggle. Here command is a device command number, not a list position, and
	 * enable is 1 for on or 0 for off.
	 */
	private void setAudio(int command,int enable){
		try {
			JSONObject obj = new JSONObject();
			obj.put("command", command);
			obj.put("audio_enable", enable);
			device.setSmartAudio(obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates and shows a new popup at the bottom of the screen on each call from function(). Each
	 * of its three items dismisses it when tapped.
	 */
	private void initAudioWindow(){
		LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.smart_audio_setting_window, null);
		TextView openItem = (TextView) view.findViewById(R.id.audio_open_item);
		TextView closeItem = (TextView) view.findViewById(R.id.audio_close_item);
		TextView clearItem = (TextView) view.findViewById(R.id.clear_item);
		audioSettingWindow = new PopupWindow(view,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		audioSettingWindow.setFocusable(true);
		audioSettingWindow.setOutsideTouchable(true);
		// A background drawable together with outside-touchable lets a touch outside the popup
		// dismiss it.
		audioSettingWindow.setBackgroundDrawable(new ColorDrawable(0));
		audioSettingWindow.showAtLocation(roomListView,
				Gravity.BOTTOM, 0, 0);
	 	
		openItem.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (audioSettingWindow != null
						&& audioSettingWindow.isShowing()) {
					audioSettingWindow.dismiss();
				}
					
				// room audio commands start at 20
				for(int i=0;i<listData.size();i++){
					// With three rooms this sends commands 20, 21 and 22, each with audio_enable
					// 1.
					int command = i+20;
					setAudio(command, 1);
				}
				
				// The success toast does not wait for a device reply; the list is read again after
				// 3 s to show the actual audio state.
				freshHandler.sendEmptyMessageDelayed(1, 3000);
				showToast(getResources().getString(R.string.alias_setting_success));
			}
		});
		
		closeItem.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (audioSettingWindow != null
						&& audioSettingWindow.isShowing()) {
					audioSettingWindow.dismiss();
				}
					
				for(int i=0;i<listData.size();i++){
					int command = i+20;
					setAudio(command, 0);
				}
				
				freshHandler.sendEmptyMessageDelayed(1, 3000);
				showToast(getResources().getString(R.string.alias_setting_success));
			}
		});
		
		clearItem.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					showProgressDialog(getResources().getString(R.string.smart_clear_toast_lable));
					JSONObject obj = new JSONObject();
					obj.put("clearAll", 1);
					device.clearSmartAlarm(obj.toString());
					// After 2 s, message 2 hides the dialog, reloads the list and reports success
					// without waiting for a device reply.
					freshHandler.sendEmptyMessageDelayed(2,2000L);
					
					if (audioSettingWindow != null
							&& audioSettingWindow.isShowing()) {
						audioSettingWindow.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	@Override
	protected void function() {
		initAudioWindow();
	}

	/**
	 * Parses a reply of the form {"zone":[{"alarm_audio":n,"sit":[{"code":c},...]},...]}. Zone i
	 * updates room i with its audio status and up to four sit codes; further codes are ignored.
	 * Replies whose user id differs from this device's are dropped. A JSONException stops parsing
	 * partway, keeping rooms already updated, and no redraw is posted.
	 */
	@Override
	public void smartAlarmCodeGetParamsResult(long userid,
			String params) {
		long uid = device.getUserid();
		try {
			if (userid == uid) {
				JSONArray zones = new JSONObject(params).getJSONArray("zone");
				for (int i = 0; i < zones.length(); i++) {
					RoomModel model = listData.get(i);
					JSONObject zone = zones.getJSONObject(i);
					int audioStatus = zone.getInt("alarm_audio");
					model.setAudioStatus(audioStatus);
					JSONArray sits = zone.getJSONArray("sit");
					for (int j = 0; j < sits.length(); j++) {
						int code = sits.getJSONObject(j).getInt("code");
						if(j ==0){
							model.setStatus1(code);
						}else if(j ==1){
							model.setStatus2(code);
						}else if(j ==2){
							model.setStatus3(code);
						}else if(j ==3){
							model.setStatus4(code);
						}
					}
				}
				// Posting here, instead of calling the adapter directly, runs the redraw on the
				// handler's main thread.
				freshHandler.sendEmptyMessage(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setSmartAlarmCodeParamsResult(long userid, long nType,
			int nResult) {
		// Any result, success or not, schedules a reload 6 s later.
		if (userid == device.getUserid()) {
			freshHandler.sendEmptyMessageDelayed(1, 6000L);
		}
	}

	@Override
	public void onRefresh() {
		// Message 0 after 4 s ends the refresh animation whether or not a reply has come.
		device.getSmartAlarmCamList();
		freshHandler.sendEmptyMessageDelayed(0, 4000L);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onListViewTouch() {
		
	}
}
