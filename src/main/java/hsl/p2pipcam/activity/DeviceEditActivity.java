/*
 * Lists the devices held by DeviceManager for editing in a ListView and redraws it when a started
 * screen returns OK. Leaving through the header back action or the back key both set RESULT_OK
 * before finishing.
 */
package hsl.p2pipcam.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;

import hsl.p2pipcam.activity.adapter.DeviceEditAdapter;
import hsl.p2pipcam.manager.DeviceManager;

import security.ipcam.R;

/**
 * 功能说明：摄像机编辑界面
 * 
 */
public class DeviceEditActivity extends BaseActivity {

	private ListView deviceView;
	private DeviceEditAdapter adapter;
	private DeviceManager deviceManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_device_screen);
		deviceManager =  DeviceManager.getDeviceManager(getApplicationContext());
		initView();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Any screen returning OK triggers a redraw; other results leave the list as it is.
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void back() {
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Other keys get default handling; back sets RESULT_OK and finishes before the default
		// handling runs.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		setResult(Activity.RESULT_OK);
		finish();
		return super.onKeyDown(keyCode, event);
	};
	
	/**
	 * 初始化界面
	 */
	private void initView() {
		initHeaderView();
		hideFunction();
		setTitleText(getResources().getString(R.string.dev_manager_str));
		setBackText(getResources().getString(R.string.back));
		deviceView = (ListView) findViewById(R.id.list_edit_devices);
		// The adapter is built once from getDeviceList(); later changes show only after
		// notifyDataSetChanged.
		adapter = new DeviceEditAdapter(this, deviceManager.getDeviceList());
		deviceView.setAdapter(adapter);
	}
	
}
