/*
 * Turns each WVR SDK callback into calls on DeviceManager and on whichever listeners are currently
 * set, checking every listener for null first. Status changes update DeviceManager before anyone
 * is told, and an online recorder is then asked for its mount list. Parameter answers are routed
 * by their type code, and two of them change Device state first: zone arming is stored on the
 * matching devices, and the mount list rebuilds the recorder's map of MountDevice handles. Set
 * results are routed the same way, with unmatched codes and the alarm-code group all reaching
 * callBackSetResult.
 */
package hsl.p2pipcam.manager;

import android.content.Context;

import hsl.p2pipcam.manager.listener.DateListener;
import hsl.p2pipcam.manager.listener.DeviceMessageListener;
import hsl.p2pipcam.manager.listener.DeviceStatusListener;
import hsl.p2pipcam.manager.listener.MailListener;
import hsl.p2pipcam.manager.listener.RecorderListener;
import hsl.p2pipcam.manager.listener.SmartAlarmSetListener;
import hsl.p2pipcam.manager.listener.SwitchListener;
import hsl.p2pipcam.manager.listener.UserListener;
import hsl.p2pipcam.manager.listener.WifiListener;
import hsl.p2pipcam.manager.listener.WvrDevicePlayListener;
import hsl.p2pipcam.manager.listener.WvrDeviceSettingListener;
import hsl.p2pipcam.manager.listener.WvrMessageListener;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the WVR SDK's callbacks for recorders (type 1) and switches (type 2) and hands them to
 * the listeners DeviceManager sets on it. Answers it does not route elsewhere go to the setting
 * listener's callBackParams / callBackSetResult (result 1 success, 0 failure).
 */
public class WvrDeviceManager {

	/**
	 * Owns the device list. Status updates, device lookups and alarm handling all go through it.
	 */
	private DeviceManager deviceManager;
	private DateListener dateListener;
	private DeviceMessageListener deviceMessageListener;
	private WvrDeviceSettingListener deviceSettingListener;
	private DeviceStatusListener deviceStatusListener;
	private MailListener mailListener;
	private RecorderListener recorderListener;
	private SmartAlarmSetListener smartAlarmSetListener;
	private SwitchListener switchListener;
	private UserListener userListener;
	private WifiListener wifiListener;
	private WvrDevicePlayListener wvrDevicePlayListener;
	private WvrMessageListener wvrMessageListener;

	public WvrDeviceManager(DeviceManager deviceManager, Context context) {
		this.deviceManager = deviceManager;
	}

	/**
	 * Each setter replaces the single listener of its kind. A null listener just silences those
	 * callbacks, because every dispatch checks for null first.
	 */
	public void setDateListener(DateListener dateListener) {
		this.dateListener = dateListener;
	}

	public void setDeviceMessageListener(DeviceMessageListener deviceMessageListener) {
		this.deviceMessageListener = deviceMessageListener;
	}

	public void setDeviceSettingListener(WvrDeviceSettingListener deviceSettingListener) {
		this.deviceSettingListener = deviceSettingListener;
	}

	public void setDeviceStatusListener(DeviceStatusListener deviceStatusListener) {
		this.deviceStatusListener = deviceStatusListener;
	}

	public void setMailListener(MailListener mailListener) {
		this.mailListener = mailListener;
	}

	public void setRecorderListener(RecorderListener recorderListener) {
		this.recorderListener = recorderListener;
	}

	public void setSmartAlarmSetListener(SmartAlarmSetListener smartAlarmSetListener) {
		this.smartAlarmSetListener = smartAlarmSetListener;
	}

	public void setSwitchListener(SwitchListener switchListener) {
		this.switchListener = switchListener;
	}

	public void setUserListener(UserListener userListener) {
		this.userListener = userListener;
	}

	public void setWifiListener(WifiListener wifiListener) {
		this.wifiListener = wifiListener;
	}

	public void setWvrDevicePlayListener(WvrDevicePlayListener wvrDevicePlayListener) {
		this.wvrDevicePlayListener = wvrDevicePlayListener;
	}

	public void setWvrMessageListener(WvrMessageListener wvrMessageListener) {
		this.wvrMessageListener = wvrMessageListener;
	}

	/*************************************************************************************
	 * 							WVR SDK callback
	 **************************************************************************************/
	/**
	 * Connection status (same codes as cameras). A recorder that comes online is asked for its
	 * mounted cameras (8450) to fill its mount map.
	 */
	public void CallBack_Event(int userid, int status) {
		// Stored first, so the device already holds the new status when the listeners below are
		// called.
		deviceManager.setDeviceStatus(userid, status);
		// The lookup asks for type 1, so a switch or an unknown userid yields null and no mount
		// list is requested.
		Device device = deviceManager.getDevice(userid, 1);
		if (status == 100 && device != null) {
			device.getWvrDeviceParam(8450);
		}
		// Both listeners get the same status, always tagged with device type 1.
		if (deviceStatusListener != null) {
			deviceStatusListener.receiveDeviceStatus(userid, status, 1);
		}
		if (deviceMessageListener != null) {
			deviceMessageListener.receiveDeviceStatus(userid, status, 1);
		}
	}

	public void CallBack_GetParam(int userid, int type, String json) {
		switch (type) {
		// The arming value is stored on the devices before either listener sees the raw JSON.
		case 8474:
			setZoneArming(userid, json);
			if (smartAlarmSetListener != null) {
				smartAlarmSetListener.smartAlarmCodeGetParamsResult(userid, json);
			}
			if (wvrDevicePlayListener != null) {
				wvrDevicePlayListener.smartAlarmCodeGetParamsResult(userid, json);
			}
			break;
		case 8466:
			if (userListener != null) {
				userListener.userGetParamsResult(userid, json);
			}
			break;
		case 8458:
			if (mailListener != null) {
				mailListener.mailGetParamsResult(userid, json);
			}
			break;
		case 8451:
			if (wifiListener != null) {
				wifiListener.WifiGetParamsResult(userid, json);
			}
			break;
		case 8452:
			if (wifiListener != null) {
				wifiListener.WifiScanResult(userid, json);
			}
			break;
		case 8453:
			if (dateListener != null) {
				dateListener.dateGetParamsResult(userid, json);
			}
			break;
		case 8480:
			if (switchListener != null) {
				switchListener.callbackSwitchStatus(userid, json);
			}
			break;
		case 8450:
			// The map is rebuilt before the play listener hears of it, so the new handles are
			// already in place when it reads them.
			setMountDevices(userid, json);
			if (wvrDevicePlayListener != null) {
				wvrDevicePlayListener.callBackMountDevice(userid, json);
			}
			// falls through: the channel and search screens read the mount list too
		default:
			// Reached by every type not matched above, and also by 8450 through the fall-through.
			if (deviceSettingListener != null) {
				deviceSettingListener.callBackParams(userid, json, type);
			}
			break;
		}
	}

	public void CallBack_SetParam(int userid, int type, int result) {
		switch (type) {
		case 8193:
			if (userListener != null) {
				userListener.userSetParamsResult(userid, type, result);
			}
			break;
		case 8196:
			if (mailListener != null) {
				mailListener.setMailParamsResult(userid, type, result);
			}
			break;
		case 8194:
			if (wifiListener != null) {
				wifiListener.setWifiParamsResult(userid, type, result);
			}
			break;
		case 8197:
			if (dateListener != null) {
				dateListener.setDateParamsResult(userid, type, result);
			}
			break;
		// After the smart alarm listener, control falls into default. callBackSetResult gets no
		// type, so it cannot tell these four codes apart from other results.
		case 8215:
		case 8217:
		case 8220:
		case 8221:
			if (smartAlarmSetListener != null) {
				smartAlarmSetListener.setSmartAlarmCodeParamsResult(userid, type, result);
			}
			// falls through: binding sensors and saving scenes wait on callBackSetResult
		default:
			if (deviceSettingListener != null) {
				deviceSettingListener.callBackSetResult(userid, result);
			}
			break;
		}
	}

	/** One of fileCount recordings, fileNo counting from 1. */
	public void CallBack_RecordFile(int userid, int fileCount, int fileNo, String json) {
		if (wvrMessageListener != null) {
			wvrMessageListener.callBack_recordFile(userid, fileCount, fileNo, json);
		}
	}

	public void CallBack_RecordPlayPos(int userid, int pos) {
		if (recorderListener != null) {
			recorderListener.callBack_RecordPlayPos(userid, pos);
		}
	}

	public void CallBack_AudioData(int userid, byte[] pcm, int len) {
		if (recorderListener != null) {
			recorderListener.callBackAudioData(userid, pcm, len);
		}
	}

	public void CallBack_AlarmMessage(int userid, int type, int channel) {
		// Alarm handling is left to DeviceManager; the trailing 1 marks the source as a WVR
		// device.
		deviceManager.alarmMessage(userid, type, channel, 1);
	}

	private void setZoneArming(int userid, String json) {
		try {
			// A missing or non-integer zone_arming throws before the loop. No device is then
			// updated and no listener is called.
			int zoneArming = new JSONObject(json).getInt("zone_arming");
			// Scans the whole list, so every device with this userid is updated, not only the
			// first.
			for (Device device : deviceManager.getDeviceList()) {
				if (device.getUserid() == userid) {
					device.setZoneArming(zoneArming);
				}
			}
			if (deviceStatusListener != null) {
				deviceStatusListener.receiveDeviceZoneArming(userid, zoneArming);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Rebuilds the recorder's mount map from its 8450 answer, each mounted camera with a live handle. */
	private void setMountDevices(int userid, String json) {
		Device device = deviceManager.getDevice(userid, 1);
		// An answer for an unknown recorder is dropped and leaves any map untouched.
		if (device == null) {
			return;
		}
		try {
			// If the array is missing, this throws before the old handles are destroyed, so the
			// existing map survives unchanged.
			JSONArray cameras = new JSONObject(json).getJSONArray("mount_camras");
			Map<Integer, MountDevice> map = device.getWvrMountDeviceMap();
			// Each old handle is destroyed before clear(). Otherwise the SDK handles would be
			// dropped along with their MountDevice objects while still open.
			for (MountDevice mountDevice : map.values()) {
				mountDevice.destoryWvrMountDevice();
			}
			map.clear();
			for (int i = 0; i < cameras.length(); i++) {
				MountDevice mountDevice = new MountDevice();
				// Order matters here: createWvrMountDevice reads the recorder's DID and login from
				// the model, and the channel from setCamera. Both must be set before the handle is
				// made.
				mountDevice.setDeviceModel(device.getDeviceModel());
				mountDevice.setCamera(cameras.getJSONObject(i));
				mountDevice.createWvrMountDevice();
				// The map is keyed by channel, so a later entry with the same channel replaces the
				// earlier one.
				map.put(mountDevice.getChannel(), mountDevice);
			}
		} catch (JSONException e) {
			// A bad entry partway through stops the loop. Cameras before it stay mounted and those
			// after it are skipped, so the map can end up partial.
			e.printStackTrace();
		}
	}
}
