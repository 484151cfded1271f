/*
 * Collects a device's name, ID, user name, password and type, filling the form from a LAN search,
 * a QR scan, a model returned by another screen or a model in the starting intent. A LAN search
 * starts through DeviceManager, and each found record reaches CallBack_SearchDevice, which adds it
 * to listData. SearchRun, posted 8000 ms later, closes the progress dialog and shows the list for
 * picking. Every fill path writes the shared fields device and device_type_select_pos, which
 * function() reads when it validates the form and saves through DeviceManager. initSearchDevice in
 * onCreate and unInitSearchDevice in onDestroy bracket all searching.
 */
package hsl.p2pipcam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import hsl.p2pipcam.activity.adapter.SearchCameraAdapter;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.store.DeviceDao;
import hsl.p2pipcam.zxingtwodimensioncode.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

/**
 * 功能说明：添加摄像机
 * 
 */
public class DeviceAddActivity extends BaseActivity implements View.OnClickListener {

	private EditText nameItem, didItem, usernameItem, passwdItem;
	private ImageView didHelpItem, uNameHelpItem, pwHelpItem;
	/**
	 * MAC addresses already taken from search results, mapped to their device ID, so repeated
	 * answers from the same device are dropped; it is cleared together with listData on refresh.
	 */
	private Map<String, String> macMap = new HashMap<String, String>();
	/**
	 * Search results in arrival order; this same list instance is given to searchCameraAdapter, so
	 * it must be cleared and filled in place, never replaced.
	 */
	private List<DeviceModel> listData = new ArrayList<DeviceModel>();
	private LinearLayout typeItem, scanItem, searchItem, add_device_onekey_item,add_device_wifi_item,yyy_search;
	private TextView devType;
	/**
	 * Model last chosen from a search, another screen or the starting intent; function() keeps it
	 * only while the ID field still equals its ID.
	 */
	private DeviceModel device;
	private SearchCameraAdapter searchCameraAdapter;
	private DeviceManager deviceManager;
	/**
	 * A single instance, so onDestroy can remove a pending post of it from updateHandler.
	 */
	private SearchRun searchRun = new SearchRun();
	/**
	 * Type code saved with the device: 0 camera, 1 wvr, 2 switch, 3 smart camera, 4 doorbell and 7
	 * light. The picker's row 5 maps to code 7, so row and code differ only for the light.
	 */
	private int device_type_select_pos = 0;
	private DeviceDao deviceDao;

	/** 用于延时处理搜索结果 */
	private Handler updateHandler = new Handler(){
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_add_screen);
		initViews();
		deviceDao = DeviceDao.getInstance(this);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// Prepares searching with this activity; searchDevice in onClick and in the refresh button
		// relies on it.
		deviceManager.initSearchDevice(this);
		initValue();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with initSearchDevice in onCreate; removing searchRun keeps a pending search
		// timeout from touching views after the activity is gone.
		deviceManager.unInitSearchDevice();
		updateHandler.removeCallbacks(searchRun);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any result other than OK, such as a cancelled scan, leaves the form unchanged.
		if(resultCode == Activity.RESULT_OK){
			// Request 1 is the QR scan; its "result" string replaces the ID field as it is.
			if(requestCode==1){
				Bundle bundle = data.getExtras();
				String scanResult = bundle.getString("result");
				didItem.setText(scanResult);
			}else if(requestCode==2){
				// Request 2 is the type picker: its "postion" row, 0 when absent, chooses icon,
				// label and code. A row outside 0 to 5 leaves the type unchanged.
				if(data.getIntExtra("postion", 0)==0){
					devType.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.index_icon_ipc), null, null, null);
					devType.setText(R.string.type_camera_str);
					device_type_select_pos = 0;
				}else if(data.getIntExtra("postion", 0)==1){
					devType.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.index_icon_wvr), null, null, null);
					devType.setText(R.string.type_wvr_str);
					device_type_select_pos = 1;
				}else if(data.getIntExtra("postion", 0)==2){
					devType.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.index_icon_switch), null, null, null);
					devType.setText(R.string.type_switch_str);
					device_type_select_pos = 2;
				}else if(data.getIntExtra("postion", 0)==3){
					devType.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.index_smart_icon_ipc), null, null, null);
					devType.setText(R.string.type_smart_camera_str);
					device_type_select_pos = 3;
				}else if(data.getIntExtra("postion", 0)==4){
					devType.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.index_doorbell), null, null, null);
					devType.setText(R.string.type_doorbell_str);
					device_type_select_pos = 4;
				}else if(data.getIntExtra("postion", 0)==5){
					devType.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.light__type_icon), null, null, null);
					devType.setText(R.string.type_light_str);
					// Row 5 is stored as code 7, the same code that onClick maps back to row 5 and
					// that the other fill paths check for the light.
					device_type_select_pos = 7;
				}
			}else if(requestCode == 3){
				// Request 3 comes from both YyySearchActivity and VoiceConnectionActivity; search
				// is set up again before the returned model is read.
				deviceManager.initSearchDevice(this);
				DeviceModel model = (DeviceModel) data.getSerializableExtra("model");
				if(model != null){
					device = model;
					nameItem.setText(model.getDevName());
					didItem.setText(model.getDevID());
					// A picked device gets "admin" and an empty password proposed; the user can
					// still edit both before saving.
					usernameItem.setText("admin");
					passwdItem.setText("");
					// The model's own type code drives the label; a code other than 0 to 4 or 7 is
					// stored but the previous label stays.
					device_type_select_pos = model.getDeviceType();
					if(device_type_select_pos==0){
						devType.setCompoundDrawablesWithIntrinsicBounds(
								getResources().getDrawable(R.drawable.index_icon_ipc), null, null, null);
						devType.setText(R.string.type_camera_str);
					}else if(device_type_select_pos==1){
						devType.setCompoundDrawablesWithIntrinsicBounds(
								getResources().getDrawable(R.drawable.index_icon_wvr), null, null, null);
						devType.setText(R.string.type_wvr_str);
					}else if(device_type_select_pos==2){
						devType.setCompoundDrawablesWithIntrinsicBounds(
								getResources().getDrawable(R.drawable.index_icon_switch), null, null, null);
						devType.setText(R.string.type_switch_str);
					}else if(device_type_select_pos==3){
						devType.setCompoundDrawablesWithIntrinsicBounds(
								getResources().getDrawable(R.drawable.index_smart_icon_ipc), null, null, null);
						devType.setText(R.string.type_smart_camera_str);
					}else if(device_type_select_pos==4){
						devType.setCompoundDrawablesWithIntrinsicBounds(
								getResources().getDrawable(R.drawable.index_doorbell), null, null, null);
						devType.setText(R.string.type_doorbell_str);
					}else if(device_type_select_pos==7){
						devType.setCompoundDrawablesWithIntrinsicBounds(
								getResources().getDrawable(R.drawable.light__type_icon), null, null, null);
						devType.setText(R.string.type_light_str);
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			//搜索设备
			case R.id.device_search:
				// A non-empty list from an earlier search is shown at once; a new search then runs
				// only from the dialog's refresh button.
				if (listData.size() > 0) {
					showSearchCameraResult();
				} else {
					showProgressDialog1(getString(R.string.searching_tip));
					deviceManager.searchDevice();
					// Results are not shown as they arrive: after 8000 ms searchRun closes the
					// progress dialog and shows whatever CallBack_SearchDevice collected by then.
					updateHandler.postDelayed(searchRun, 8000);
				}
				break;
			//扫描
			case R.id.scan_qr_code:
				Intent openCameraIntent = new Intent(DeviceAddActivity.this,
						CaptureActivity.class);
				startActivityForResult(openCameraIntent, 1);
				break;
			//选择设备类型
			case R.id.select_device_type:
				Intent select = new Intent(DeviceAddActivity.this,DeviceTypeSelectActivity.class);
				// Passes the current type's row so the picker can mark it: a light's code 7 is row 5.
				select.putExtra("select_pos", device_type_select_pos == 7 ? 5 : device_type_select_pos);
				startActivityForResult(select, 2);
				break;
			case R.id.add_device_wifi_item:
				Intent wifi = new Intent(DeviceAddActivity.this,WifiToastActivity.class);
				wifi.putExtra("type", 2);
				// Started without asking for a result, so nothing returns from this screen to the
				// form.
				startActivity(wifi);
				break;
			case R.id.yyy_search:
				Intent yyyIntent = new Intent(DeviceAddActivity.this,YyySearchActivity.class);
				// Both search screens use request 3, so onActivityResult treats their returned
				// models the same way.
				startActivityForResult(yyyIntent, 3);
				break;
			case R.id.add_device_onekey_item:
				Intent onekey = new Intent(DeviceAddActivity.this,VoiceConnectionActivity.class);
				startActivityForResult(onekey, 3);
				break;
				//设备ID帮助点击触发
			case R.id.img_devId:
				// Dialog ids are 2 for device ID, 0 for user name and 1 for password; Activity
				// builds each through onCreateDialog the first time and reuses it afterwards.
				showDialog(2);
				break;
			case R.id.img_username:
				showDialog(0);
				break;
			case R.id.img_pwd:
				showDialog(1);
				break;
			default:
				break;
		}
	}

	/**
	 * Finds the form fields and clickable rows and sends all their clicks to onClick; the adapter
	 * wraps listData here, before any search can fill it.
	 */
	private void initViews() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.add_device_str));
		searchCameraAdapter = new SearchCameraAdapter(this, listData);
		nameItem = (EditText) findViewById(R.id.add_edit_camera_name);
		didItem = (EditText) findViewById(R.id.add_edit_camera_id);
		usernameItem = (EditText) findViewById(R.id.add_edit_camera_username);
		passwdItem = (EditText) findViewById(R.id.add_edit_camera_pwd);
		typeItem = (LinearLayout) findViewById(R.id.select_device_type);
		scanItem = (LinearLayout) findViewById(R.id.scan_qr_code);
		searchItem = (LinearLayout) findViewById(R.id.device_search);
		add_device_onekey_item = (LinearLayout) findViewById(R.id.add_device_onekey_item);
		yyy_search = (LinearLayout) findViewById(R.id.yyy_search);
		add_device_wifi_item = (LinearLayout) findViewById(R.id.add_device_wifi_item);
		didHelpItem = (ImageView) findViewById(R.id.img_devId);
		uNameHelpItem = (ImageView) findViewById(R.id.img_username);
		pwHelpItem = (ImageView) findViewById(R.id.img_pwd);
		devType = (TextView) findViewById(R.id.add_edit_dev_type);
		typeItem.setOnClickListener(this);
		scanItem.setOnClickListener(this);
		searchItem.setOnClickListener(this);
		add_device_onekey_item.setOnClickListener(this);
		yyy_search.setOnClickListener(this);
		didHelpItem.setOnClickListener(this);
		uNameHelpItem.setOnClickListener(this);
		pwHelpItem.setOnClickListener(this);
		add_device_wifi_item.setOnClickListener(this);
	}
	
	/**
	 * Fills the form from a "model" extra in the starting intent, if present, in the same way as a
	 * picked search result.
	 */
	private void initValue() {
		DeviceModel model = (DeviceModel) getIntent().getSerializableExtra("model");
		if(model != null){
			device = model;
			nameItem.setText(model.getDevName());
			didItem.setText(model.getDevID());
			usernameItem.setText("admin");
			passwdItem.setText("");
			device_type_select_pos = model.getDeviceType();
			if(device_type_select_pos==0){
				devType.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.index_icon_ipc), null, null, null);
				devType.setText(R.string.type_camera_str);
			}else if(device_type_select_pos==1){
				devType.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.index_icon_wvr), null, null, null);
				devType.setText(R.string.type_wvr_str);
			}else if(device_type_select_pos==2){
				devType.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.index_icon_switch), null, null, null);
				devType.setText(R.string.type_switch_str);
			}else if(device_type_select_pos==3){
				devType.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.index_smart_icon_ipc), null, null, null);
				devType.setText(R.string.type_smart_camera_str);
			}else if(device_type_select_pos==4){
				devType.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.index_doorbell), null, null, null);
				devType.setText(R.string.type_doorbell_str);
			}
		}
	}
	
	/**
	 * The same tips layout serves every id, with only title and message set per case; an unknown
	 * id gets the layout's default text.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = new Dialog(this,R.style.custom_Dialog);
		View dialogView = LayoutInflater.from(this).inflate(R.layout.tips_dialog_view, null);
		TextView title = (TextView) dialogView.findViewById(R.id.title);
		TextView note_message = (TextView) dialogView.findViewById(R.id.note_message);
		switch (id) {
		//设备ID说明
			case 2:
				title.setText(R.string.dev_note_id);
				note_message.setText(R.string.dev_note_id_details);
				break;
			case 0:
				title.setText(R.string.dev_note_username);
				note_message.setText(R.string.dev_note_username_details);
				break;
		    //设备密码
			case 1:
				title.setText(R.string.dev_note_password);
				note_message.setText(R.string.dev_note_password_details);
				break;
			default:
				break;
		}
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * 显示局域网搜索设备结果
	 */
	private void showSearchCameraResult() {
		// Lists listData through searchCameraAdapter; refresh clears the old results and repeats
		// the timed search, and picking a row fills the form.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getString(R.string.add_search_result));
		dialog.setCancelable(false);
		dialog.setPositiveButton(getResources().getString(R.string.refresh),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showProgressDialog1(getString(R.string.searching_tip));
						// Both collections are cleared so that devices seen earlier can be added
						// again by CallBack_SearchDevice.
						macMap.clear();
						listData.clear();
						deviceManager.searchDevice();
						updateHandler.postDelayed(searchRun, 8000);
					}
				});

		dialog.setNegativeButton(getResources().getString(R.string.str_cancel), null);
		dialog.setAdapter(searchCameraAdapter,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row's position in the adapter.
						DeviceModel data = searchCameraAdapter
								.getItem(which);
						if (data != null) {
							device = data;
							nameItem.setText(data.getDevName());
							didItem.setText(data.getDevID());
							usernameItem.setText("admin");
							passwdItem.setText("");
							device_type_select_pos = data.getDeviceType();
							if(device_type_select_pos==0){
								devType.setCompoundDrawablesWithIntrinsicBounds(
										getResources().getDrawable(R.drawable.index_icon_ipc), null, null, null);
								devType.setText(R.string.type_camera_str);
							}else if(device_type_select_pos==1){
								devType.setCompoundDrawablesWithIntrinsicBounds(
										getResources().getDrawable(R.drawable.index_icon_wvr), null, null, null);
								devType.setText(R.string.type_wvr_str);
							}else if(device_type_select_pos==2){
								devType.setCompoundDrawablesWithIntrinsicBounds(
										getResources().getDrawable(R.drawable.index_icon_switch), null, null, null);
								devType.setText(R.string.type_switch_str);
							}else if(device_type_select_pos==3){
								devType.setCompoundDrawablesWithIntrinsicBounds(
										getResources().getDrawable(R.drawable.index_smart_icon_ipc), null, null, null);
								devType.setText(R.string.type_smart_camera_str);
							}else if(device_type_select_pos==4){
								devType.setCompoundDrawablesWithIntrinsicBounds(
										getResources().getDrawable(R.drawable.index_doorbell), null, null, null);
								devType.setText(R.string.type_doorbell_str);
							}else if(device_type_select_pos==7){
								devType.setCompoundDrawablesWithIntrinsicBounds(
										getResources().getDrawable(R.drawable.light__type_icon), null, null, null);
								devType.setText(R.string.type_light_str);
							}
						}
					}
				});
		dialog.show();
	}

	@Override
	protected void back() {
		super.back();
	}

	@Override
	protected void function() {
		// Values are trimmed before checking, so a name of only spaces counts as empty; the
		// password may stay empty.
		String name = nameItem.getText().toString().trim();
		String did = didItem.getText().toString().trim();
		String username = usernameItem.getText().toString().trim();
		String pwd = passwdItem.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			showToast(getResources().getString(R.string.input_camera_name));
			return;
		} else if (TextUtils.isEmpty(did)) {
			showToast(getResources().getString(R.string.input_camera_id));
			return;
		} else {
			// Only the first 8 characters of the ID are checked for a digit. For example
			// "ABCDEFGH123" checks "ABCDEFGH" and is refused, while "ABC1" passes.
			String check_did;
			if (did.length() > 8)
			{
				check_did = did.substring(0, 8);
			}
			else
			{
				check_did = did;
			}
			boolean hasDigit = false;
			for (int i = 0; i < check_did.length(); i++) {
				if (check_did.charAt(i) >= '0'
						&& check_did.charAt(i) <= '9') {
					hasDigit = true;
					break;
				}
			}
			if (!hasDigit) {
				showToast(getResources().getString(R.string.add_camer_invi));
				return;
			}
			// 限制IPC最多50个
			if (deviceManager.getDeviceList().size() > 49) {
				// Reached when the list already holds 50 or more devices, as 50 > 49.
				showToast(getResources().getString(R.string.add_camer_no_add));
				return;
			}
			// A device picked earlier takes the name, user, password and type that the form shows;
			// a typed ID other than its own makes a new model.
			if (null != device && !did.equals(device.getDevID())) {
				device = null;
			}
			if (null != device) {
				// Always true here after the reset above; the picked model keeps search fields
				// such as IP, port and MAC while its editable fields are overwritten.
				if (did.equals(device.getDevID())) {
					device.setDevName(name);
					device.setUsername(username);
					device.setPassword(pwd);
					device.setDeviceType(device_type_select_pos);
				}
			} else {
				// A typed device carries only ID, name, user name, password and type.
				device = new DeviceModel();
				device.setDevID(did);
				device.setDevName(name);
				device.setUsername(username);
				device.setPassword(pwd);
				device.setDeviceType(device_type_select_pos);
			}

			// An ID already stored in deviceDao is refused; on success the caller receives
			// RESULT_OK and this screen closes.
			if (!deviceDao.isExistDevice(device.getDevID())) {
				deviceManager.saveDevice(device);
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				showToast(getResources().getString(R.string.input_camera_all_include));
				return;
			}
		}
	}
	
	/**
	 * 局域网搜索到设备时的回调，解析设备信息并加入搜索结果列表
	 * @param DeviceInfo
	 */
	public void CallBack_SearchDevice(String DeviceInfo)
	{
		// Each call parses one JSON record with Mac, DeviceName, DeviceID, IP, Port and
		// DeviceType. If parsing stops at a missing key, fields read before it keep their values
		// and the rest stay null or 0.
		String strMac = null;
		String strDeviceName = null;
		String strIP = null;
		String strDeviceID = null;
		int port = 0;
		int type = 0;
		try {
			JSONObject jsonObj = new JSONObject(DeviceInfo);
			strMac = jsonObj.getString("Mac");
			strDeviceName = jsonObj.getString("DeviceName");
			strDeviceID = jsonObj.getString("DeviceID");
			strIP = jsonObj.getString("IP");
			port = jsonObj.getInt("Port");
			type = jsonObj.getInt("DeviceType");
		      
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		// A record is added once per MAC and only with a non-empty ID. A record without Mac fails
		// before DeviceID is read, so nothing is added; one without IP is added with port 0 and
		// type 0.
		if (!macMap.containsKey(strMac) && !TextUtils.isEmpty(strDeviceID)) {
			macMap.put(strMac, strDeviceID);
			DeviceModel data = new DeviceModel();
			data.setDevID(strDeviceID);
			data.setDevName(strDeviceName);
			data.setDevIP(strIP);
			data.setPort(port);
			data.setDevMac(strMac);
			data.setDeviceType(type);
			// The adapter is not notified here; searchRun does that when the wait ends.
			listData.add(data);
		}
		
	}
	
	/** 刷新列表 */
	private class SearchRun implements Runnable {

		@Override
		public void run() {
			// Runs on the thread whose looper updateHandler was created with, after the 8000 ms
			// wait; an empty list gives a toast, otherwise the result dialog opens.
			hideProgressDialog();
			searchCameraAdapter.notifyDataSetChanged();
			if (listData.size() == 0) {
				Toast.makeText(DeviceAddActivity.this,
						getResources().getString(R.string.add_search_no),
						Toast.LENGTH_SHORT).show();
			} else {
				showSearchCameraResult();
			}

		}

	}
}
