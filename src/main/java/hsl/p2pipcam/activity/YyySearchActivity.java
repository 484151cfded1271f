/*
 * Finds cameras on the local network when the phone is shaken, and returns the one the user picks.
 * onCreate starts device search through the manager. A shake, when the shake view is visible and
 * no search is running, animates the two halves, vibrates and calls searchDevice.
 * CallBack_SearchDevice adds each reported device to listData. The handler shows a spinner after
 * 1.8 s, and after 6 s swaps to the result list, or back to the shake view with a toast if nothing
 * was found. Picking a row or going back stops the search and finishes with RESULT_OK.
 */
package hsl.p2pipcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import hsl.p2pipcam.activity.adapter.SearchCameraAdapter;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.component.ShakeListener;
import hsl.p2pipcam.manager.DeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class YyySearchActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private DeviceManager deviceManager;
	private SearchCameraAdapter searchCameraAdapter;	
	private ListView search_device_list_view; 
	private List<DeviceModel> listData = new ArrayList<DeviceModel>();
	/**
	 * Maps each listed MAC to its device ID and is never cleared, so a device reported again, even
	 * in a later search, is added only once.
	 */
	private Map<String, String> macMap = new HashMap<String, String>();
	
	private RelativeLayout mImgUp;
	private RelativeLayout mImgDn;
	private LinearLayout yyy_view;
	private Vibrator mVibrator;
	/**
	 * Stops a second search from starting inside the 6 s window; message 1 resets it.
	 */
	private boolean isSearching = false;
	
	private Handler updateHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Message 1 ends the search. listData already holds the results, so only the adapter
			// has to be told.
			if(msg.what == 1){
				searchCameraAdapter.notifyDataSetChanged();
				search_device_list_view.setVisibility(View.VISIBLE);
				yyy_view.setVisibility(View.GONE);
				if(listData.size()==0){
					Toast.makeText(YyySearchActivity.this, getResources().getString(R.string.add_search_no), Toast.LENGTH_SHORT).show();
					search_device_list_view.setVisibility(View.GONE);
					yyy_view.setVisibility(View.VISIBLE);
				}
				isSearching = false;
				hideProgressDialog();
			} else if(msg.what == 0){
				showProgressDialog1(getString(R.string.searching_tip));
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yyy_search_screen);
		initView();
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.initSearchDevice(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void back() {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		// Search is stopped on both ways out of this class, back and picking a device.
		deviceManager.unInitSearchDevice();
		finish();
	}
	
	private void initView(){
		initHeaderView();
		setTitleText(getResources().getString(R.string.yyy_lable));
		setBackText(getResources().getString(R.string.back));
		hideFunction();
		yyy_view = (LinearLayout) findViewById(R.id.yyy_view);
		mImgUp = (RelativeLayout) findViewById(R.id.shake_imgup);
		mImgDn = (RelativeLayout) findViewById(R.id.shake_imgdown);
		search_device_list_view = (ListView) findViewById(R.id.search_device_list_view);
		searchCameraAdapter = new SearchCameraAdapter(this,listData);
		search_device_list_view.setAdapter(searchCameraAdapter);
		
		ShakeListener mShakeListener = new ShakeListener(this);
		mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			@Override
			public void onShake() {
				// Shakes count only while the shake view is visible. Once results are shown that
				// view is hidden, and further shakes do nothing.
				if(yyy_view.isShown()){
					if(!isSearching){
						isSearching = true;
						startAnim();
						startVibrato();
						deviceManager.searchDevice();
						updateHandler.sendEmptyMessageDelayed(0, 1800);
						updateHandler.sendEmptyMessageDelayed(1, 6000);
					}
				}
			}
		});
		search_device_list_view.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DeviceModel model = searchCameraAdapter.getItem(position);
		// Only a non-null model is returned to the caller, under the extra "model".
		if(model != null){
			Intent intent = new Intent();
			intent.putExtra("model", model);
			setResult(RESULT_OK, intent);
			deviceManager.unInitSearchDevice();
			finish();
		}
	}
	
	private void startVibrato() {

		// Android's pattern is 500 ms off, 200 ms on, 500 ms off, 200 ms on, and -1 plays it once.
		mVibrator.vibrate(new long[] { 500, 200, 500, 200 }, -1);

	}
	private void startAnim(){
		// Each half moves by half its own height over 1 s. The second translation, delayed by 1 s,
		// then moves it back, so the set ends where it started after 2 s.
		AnimationSet animup = new AnimationSet(true);
		TranslateAnimation mytranslateanimup0 = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, -0.5f);
		mytranslateanimup0.setDuration(1000);
		TranslateAnimation mytranslateanimup1 = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0.5f);
		mytranslateanimup1.setDuration(1000);
		mytranslateanimup1.setStartOffset(1000);
		
		animup.addAnimation(mytranslateanimup0);
		animup.addAnimation(mytranslateanimup1);
		mImgUp.startAnimation(animup);
		
		// The lower half mirrors the upper one, moving down first.
		AnimationSet animdn = new AnimationSet(true);
		TranslateAnimation mytranslateanimdn0 = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0.5f);
		mytranslateanimdn0.setDuration(1000);
		TranslateAnimation mytranslateanimdn1 = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, -0.5f);
		mytranslateanimdn1.setDuration(1000);
		mytranslateanimdn1.setStartOffset(1000);
		
		animdn.addAnimation(mytranslateanimdn0);
		animdn.addAnimation(mytranslateanimdn1);
		mImgDn.startAnimation(animdn);
	}
	
	public void CallBack_SearchDevice(String DeviceInfo) {
		try {
			String strMac = null;
			String strDeviceName = null;
			String strIP = null;
			String strDeviceID = null;
			int port = 0;
			int type = 0;
			// If parsing fails, fields read before the failure keep their values and the rest stay
			// null or 0.
			try {
				JSONObject obj = new JSONObject(DeviceInfo);
				strMac = obj.getString("Mac");
				strDeviceName = obj.getString("DeviceName");
				strDeviceID = obj.getString("DeviceID");
				strIP = obj.getString("IP");
				port = obj.getInt("Port");
				type = obj.getInt("DeviceType");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A report without a device ID is dropped, and that includes one whose parse failed
			// before DeviceID. The adapter is not notified here; message 1 does that.
			if(macMap.containsKey(strMac) || TextUtils.isEmpty(strDeviceID))return;
			macMap.put(strMac, strDeviceID);
			DeviceModel model = new DeviceModel();
			model.setDevID(strDeviceID);
			model.setDevName(strDeviceName);
			model.setDevIP(strIP);
			model.setPort(port);
			model.setDevMac(strMac);
			model.setDeviceType(type);
			listData.add(model);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
