/*
 * Walks a phone through pushing Wi-Fi credentials to a camera and then finding that camera on the
 * network. onCreate prefills the SSID and picks an auth-mode byte from the scan results.
 * function() hands SSID, password and that byte to the native smart-connection manager, then timed
 * work on refreshViewHandler runs LAN searches, stops the broadcast and shows results.
 * CallBack_SearchDevice feeds found cameras into listData, which the adapter and the result dialog
 * read, and picking one returns it to the caller in the "model" extra.
 */
package hsl.p2pipcam.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import hsl.p2pipcam.activity.adapter.SearchCameraAdapter;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mediatek.android.IoTManager.IoTManagerNative;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class SmartConnectionActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener
{
	private EditText wifi_name, wifi_pwd;
	private CheckBox password_check;
	private IoTManagerNative IoTManager;

	private DeviceManager deviceManager;
	private SearchCameraAdapter searchCameraAdapter;
	private TaskRunnable taskRunnable;

	private WifiManager mWifiManager;
	private String mConnectedSsid;
	/**
	 * Stays 0 (open) when Wi-Fi is off, the SSID is empty or no scan entry has the same SSID.
	 */
	private byte mAuthMode;
	/**
	 * Numeric codes handed to StartSmartConnection as the auth mode.
	 */
	private byte AuthModeOpen = 0,
			AuthModeShared = 1,
			AuthModeAutoSwitch = 2,
			AuthModeWPA = 3,
			AuthModeWPAPSK = 4,
			AuthModeWPANone = 5,
			AuthModeWPA2 = 6,
			AuthModeWPA2PSK = 7,
			AuthModeWPA1WPA2 = 8,
			AuthModeWPA1PSKWPA2PSK = 9;

	/**
	 * MAC to device ID for every camera already handled since the activity opened, so repeated
	 * search replies for it are ignored.
	 */
	private Map<String, String> macMap = new HashMap<String, String>();
	private List<DeviceModel> listData = new ArrayList<DeviceModel>();
	/**
	 * Number of TaskRunnable runs since the last start; function() resets it.
	 */
	private int count = 0;

	/**
	 * Message codes: 0 refreshes the list, 1 shows or refreshes the results, 2 stops the broadcast
	 * started by function().
	 */
	private Handler refreshViewHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == 0)
			{
				searchCameraAdapter.notifyDataSetChanged();
			}
			else if (msg.what == 1)
			{
				showSearchCameraResult();
			}
			else if (msg.what == 2)
			{
				IoTManager.StopSmartConnection();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smartconnection_screen);

		initViews();
		deviceManager = DeviceManager
				.getDeviceManager(getApplicationContext());
		deviceManager.initSearchDevice(this);
		IoTManager = new IoTManagerNative();

		// Needs IoTManager to exist already, since every path through it ends in
		// InitSmartConnection.
		initNetWorkParam();
	}

    private void initNetWorkParam() {
        mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager.isWifiEnabled()) {
            // get device wifi info
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            mConnectedSsid = wifiInfo.getSSID();
            if (mConnectedSsid == null) {
            	mConnectedSsid = "";
            }
            int iLen = mConnectedSsid.length();
            // An empty SSID skips the prefill and the scan but still initialises the native
            // manager.
            if (iLen == 0) { 
            	IoTManager.InitSmartConnection();
            	return;
            }
            // The platform reports SSIDs in quotes, so "\"Home\"" becomes "Home", which can then
            // match ScanResult.SSID.
            if (mConnectedSsid.startsWith("\"") && mConnectedSsid.endsWith("\"")) { 
            	mConnectedSsid = mConnectedSsid.substring(1, iLen - 1);
            }
            wifi_name.setText(mConnectedSsid);
            List<ScanResult> scanResults = mWifiManager.getScanResults();
			int len = scanResults.size();
            // The first entry with the same SSID that carries any known marker decides the mode
            // and ends the loop; an entry with no marker sets open and the loop keeps checking
            // later entries with that SSID.
            for (int i = 0; i < len; i++)
            {
				ScanResult AccessPoint = scanResults.get(i);
				if (AccessPoint.SSID.equals(mConnectedSsid)) {
					boolean WpaPsk = AccessPoint.capabilities.contains("WPA-PSK");
					boolean Wpa2Psk = AccessPoint.capabilities.contains("WPA2-PSK");
					boolean Wpa = AccessPoint.capabilities.contains("WPA-EAP");
					boolean Wpa2 = AccessPoint.capabilities.contains("WPA2-EAP");
					boolean Wep = AccessPoint.capabilities.contains("WEP");
					// Order matters: WEP first, then PSK before EAP and mixed before single, so
					// "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" gives 9 and "[WPA2-PSK-CCMP]" alone gives 7.
					if (Wep) {
						mAuthMode = AuthModeOpen;
						break;
					}
					else if (WpaPsk && Wpa2Psk) {
						mAuthMode = AuthModeWPA1PSKWPA2PSK;
						break;
					}
					else if (Wpa2Psk) {
						mAuthMode = AuthModeWPA2PSK;
						break;
					}
					else if (WpaPsk)
					{
						mAuthMode = AuthModeWPAPSK;
						break;
					}
					else if (Wpa && Wpa2)
					{
						mAuthMode = AuthModeWPA1WPA2;
						break;
					}
					else if (Wpa2)
					{
						mAuthMode = AuthModeWPA2;
						break;
					}
					else if (Wpa)
					{
						mAuthMode = AuthModeWPA;
						break;
					}
					else
					{
						mAuthMode = AuthModeOpen;
					}
				}
            }
        }

  		// Also reached when Wi-Fi is off, leaving the SSID field empty and the mode at open.
  		IoTManager.InitSmartConnection();
  		
    }

	private void initViews()
	{
		taskRunnable = new TaskRunnable();

		initHeaderView();

		setTitleText(getResources().getString(R.string.smartconnection_title));
		setBackText(getResources().getString(R.string.back));
		setfunctionText(getResources().getString(R.string.smartconnection_start));

		searchCameraAdapter = new SearchCameraAdapter(this, listData);

		wifi_name = (EditText) findViewById(R.id.onekey_wifi_name);
		wifi_pwd = (EditText) findViewById(R.id.onekey_pwd);
		password_check = (CheckBox) findViewById(R.id.password_enable);
		password_check.setOnCheckedChangeListener(this);
	}

	@Override
	protected void back()
	{
		deviceManager.unInitSearchDevice();

		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Starts one run: the broadcast begins at 0 s, the first search follows at 6 s, and message 2
	 * stops the broadcast at 13 s.
	 */
	protected void function()
	{
		// Cleared so the first non-empty result of this run opens a fresh dialog.
		isShowing = false;
		count = 0;
		String SSID = wifi_name.getText().toString();
		String Password = wifi_pwd.getText().toString();
		// Passed as the broadcast MAC.
		String Target = "FF:FF:FF:FF:FF:FF";

		IoTManager.StartSmartConnection(SSID, Password, Target, mAuthMode);
		
		refreshViewHandler.postDelayed(taskRunnable, 6 * 1000);
		refreshViewHandler.sendEmptyMessageDelayed(2, 13 * 1000);
		showProgressDialog1(getResources().getString(R.string.onekey_toast_lable));
	}

	private void showResultList()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getString(R.string.add_search_result));
		dialog.setCancelable(true);
		dialog.setAdapter(searchCameraAdapter, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				DeviceModel model = searchCameraAdapter.getItem(which);
				if (model != null)
				{
					// Cancels the searches and result messages still queued, so none of them fire
					// after finish.
					refreshViewHandler.removeCallbacks(taskRunnable);
					refreshViewHandler.removeMessages(1);
					Intent intent = new Intent();
					intent.putExtra("model", model);
					setResult(RESULT_OK, intent);
					deviceManager.unInitSearchDevice();
					finish();
				}
			}
		});
		dialog.show();
	}

	private boolean isShowing = false;

	/**
	 * Does nothing while listData is empty, so a search that finds nothing leaves the progress
	 * dialog up until TaskRunnable's last run hides it.
	 */
	private void showSearchCameraResult()
	{
		if (listData.size() > 0)
		{
			hideProgressDialog();
			if (!isShowing)
			{
				showResultList();
			}
			else
			{
				searchCameraAdapter.notifyDataSetChanged();
			}
			isShowing = true;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		refreshViewHandler.removeCallbacks(taskRunnable);
		refreshViewHandler.removeMessages(1);
	}

	public void onCheckedChanged(CompoundButton v, boolean isChecked)
	{
		switch (v.getId())
		{
		case R.id.password_enable:
		{
			if (isChecked)
			{
				wifi_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			}
			else
			{
				wifi_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			break;
		}
		}

	}

	/**
	 * Runs five times per start, 10 s apart: for count 0 to 3 it reschedules itself, and at count
	 * 4 it stops and hides the progress dialog. Searches therefore go out at 6, 16, 26, 36 and 46
	 * s, and results are checked 7 s after each.
	 */
	private class TaskRunnable implements Runnable
	{
		public void run()
		{
			deviceManager.searchDevice();
			refreshViewHandler.sendEmptyMessageDelayed(1, 7 * 1000);
			if (count < 4)
			{
				refreshViewHandler.postDelayed(taskRunnable, 10 * 1000);
			}
			else
			{
				refreshViewHandler.removeCallbacks(taskRunnable);
				hideProgressDialog();
			}
			count++;
		}
	}

	/**
	 * Handles one JSON search reply; if parsing fails, smartconnect stays 0 and the ID stays null,
	 * so the reply is dropped.
	 */
	public void CallBack_SearchDevice(String DeviceInfo)
	{
		String strMac = null, strDeviceName = null, strIP = null,
				strDeviceID = null;
		int port = 0, type = 0, smartconnect = 0;
		JSONObject obj;
		try
		{
			obj = new JSONObject(DeviceInfo);
			strMac = obj.getString("Mac");
			strDeviceName = obj.getString("DeviceName");
			strDeviceID  = obj.getString("DeviceID");
			strIP = obj.getString("IP");
			port = obj.getInt("Port");
			type = obj.getInt("DeviceType");
			smartconnect = obj.getInt("SmartConnect");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		System.out.println("DID=" + strDeviceID + "    smartconnection===" + smartconnect);
		// Only replies with SmartConnect 1, a non-empty device ID and a MAC not seen before go
		// further.
		if (!macMap.containsKey(strMac) && !TextUtils.isEmpty(strDeviceID) && smartconnect == 1)
		{
			macMap.put(strMac, strDeviceID);
			DeviceModel model = new DeviceModel();
			model.setDevID(strDeviceID);
			model.setDevName(strDeviceName);
			model.setDevIP(strIP);
			model.setPort(port);
			model.setDevMac(strMac);
			model.setDeviceType(type);
			// Cameras already in DeviceManager's list are recorded in macMap but not offered
			// again.
			boolean isExits = false;
			for (Device d : deviceManager.getDeviceList())
			{
				if (d.getDeviceModel().getDevID().equals(strDeviceID))
				{
					isExits = true;
					break;
				}
			}
			if (!isExits)
			{
				// The add is posted so listData only changes on the handler's thread, where the
				// adapter reads it, and message 0, queued after it, refreshes the view once the
				// item is in.
				refreshViewHandler.post(new Runnable() {
					public void run() {
						listData.add(model);
					}
				});
			}
			refreshViewHandler.sendEmptyMessage(0);
		}
	}
}
