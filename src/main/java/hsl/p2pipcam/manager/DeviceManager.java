/*
 * Keeps the in-memory list of cameras loaded from DeviceDao and acts as the callback target for
 * the DeviceSDK library, while WvrDeviceManager receives WvrDeviceSDK callbacks and gets most
 * listeners through the forwarding setters below. Screens register listener objects. The
 * CallBack_* methods find the Device by userid, update its state, and pass each result to the
 * matching listener, dropping it when that listener is null. Alarm events go through alarmMessage,
 * which stores a MessageModel, chooses between an in-app notice and a system notification, and
 * queues the message id in snapQueue so the next snapshot callback saves a picture for it.
 * initialize sets up both libraries and opens connections, and destory closes them and empties the
 * list.
 */
package hsl.p2pipcam.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import hsl.p2pipcam.activity.AlarmNotifytionActivity;
import hsl.p2pipcam.activity.DoorbellNotifytionActivity1;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.manager.listener.AlarmListener;
import hsl.p2pipcam.manager.listener.AlarmNotityListener;
import hsl.p2pipcam.manager.listener.AliasListener;
import hsl.p2pipcam.manager.listener.ApListener;
import hsl.p2pipcam.manager.listener.DateListener;
import hsl.p2pipcam.manager.listener.DdnsListener;
import hsl.p2pipcam.manager.listener.DeviceMessageListener;
import hsl.p2pipcam.manager.listener.DeviceStatusListener;
import hsl.p2pipcam.manager.listener.DoorBellLanguageListener;
import hsl.p2pipcam.manager.listener.FtpListener;
import hsl.p2pipcam.manager.listener.MailListener;
import hsl.p2pipcam.manager.listener.MessageListener;
import hsl.p2pipcam.manager.listener.OnvifListener;
import hsl.p2pipcam.manager.listener.PlayListener;
import hsl.p2pipcam.manager.listener.RecorderListener;
import hsl.p2pipcam.manager.listener.SdCardListener;
import hsl.p2pipcam.manager.listener.SettingListener;
import hsl.p2pipcam.manager.listener.SmartAlarmSetListener;
import hsl.p2pipcam.manager.listener.SwitchListener;
import hsl.p2pipcam.manager.listener.UserListener;
import hsl.p2pipcam.manager.listener.WifiListener;
import hsl.p2pipcam.manager.listener.WvrDevicePlayListener;
import hsl.p2pipcam.manager.listener.WvrDeviceSettingListener;
import hsl.p2pipcam.manager.listener.WvrMessageListener;
import hsl.p2pipcam.service.BridgeService;
import hsl.p2pipcam.store.DeviceDao;
import hsl.p2pipcam.store.MessageDao;
import hsl.p2pipcam.util.FileHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

/**
 * Used as a process-wide instance through getDeviceManager. The constructor is public, so a second
 * instance would keep its own device list, and it would not receive DeviceSDK callbacks unless
 * initialize were called on it.
 */
public class DeviceManager {
	
	/**
	 * Known devices in load order. Every lookup scans this list and stops at the first match.
	 * getDeviceList returns this same list, so callers see later additions and removals.
	 */
	private List<Device> deviceList = new ArrayList<Device>();
	private Context context;
	private DeviceDao deviceDao;
	private MessageDao messageDao;
	/**
	 * Formats the time shown in the notification and sent to the alarm activity as the "time"
	 * extra; fileTimeFormat below is used for snapshot file names instead.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	private NotificationManager notificationManager;

	private DeviceStatusListener deviceStatusListener;
	private WifiListener wifiListener;
	private UserListener userListener;
	private MailListener mailListener;
	private SdCardListener sdCardListener;
	private FtpListener ftpListener;
	private DateListener dateListener;
	private AlarmListener alarmListener;
	private PlayListener playListener;
	private MessageListener messageListener;
	private DeviceMessageListener deviceMessageListener;
	private RecorderListener recorderListener;
	private SettingListener settingListener;
	private WvrDeviceManager wvrDeviceManager;
	private WvrDevicePlayListener wvrDevicePlayListener;
	
	private ApListener apListener;
	private DdnsListener ddnsListener;
	private OnvifListener onvifListener;
	private AliasListener aliasListener;
	private SmartAlarmSetListener smartAlarmSetListener;
	private DoorBellLanguageListener doorBellLanguageListener;
	private AlarmNotityListener alarmNotityListener;
	
	/**
	 * Created lazily by getDeviceManager and reused for the rest of the process.
	 */
	private static DeviceManager instance;
	public static boolean isBackgroundRunning = false;
	/**
	 * showNotification sets this when it posts for a type-4 device, and while it is true, later
	 * type-4 notifications return before anything is posted.
	 */
	public static boolean isDoorBellCalling = false;
	/**
	 * Sent as the "tag" extra when a type-4 alarm has nType 41; other type-4 alarms send 0.
	 */
	public static final int DOORBELL_TAG = 1;
	
	/**
	 * Keyed by devID. showNotification puts true here for a type-4 device, and while the entry is
	 * true, alarmMessage drops later alarms from that device before saving them.
	 */
	public static  Map<String,Boolean> doorBellAlarmMap = new HashMap<String, Boolean>();
	
	SimpleDateFormat fileTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
	private long lastNofifyTime = 0;
	/**
	 * Set just before an alarm snapshot is requested. CallBack_SnapShot clears it and only then
	 * saves the picture against a queued message id. A snapshot that arrives while it is false
	 * only refreshes the thumbnail.
	 */
	private boolean isSnapShot = false;
	/**
	 * FIFO of saved message ids waiting for a picture path: alarmMessage and snapShotHandler
	 * append, and saveSnapShot removes the head, so pictures are matched to ids in request order.
	 */
	private Vector<Integer> snapQueue = new Vector<Integer>();
	/**
	 * Serializes alarmMessage, so the device lookup, message save and snapshot queueing for one
	 * alarm finish before the next alarm starts.
	 */
	private Object alarmLock = new Object();
	/**
	 * When its delayed message fires, it cancels notification 1514, which stops an insistent sound
	 * or vibration after the user-set length. The no-argument Handler constructor binds to the
	 * Looper of the thread that builds DeviceManager, so that thread must have one.
	 */
	private Handler pauseHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			notificationManager.cancel(1514);
		};
	};
	/**
	 * Runs the delayed snapshot for type-3 alarms. arg1 holds the saved message id and obj the
	 * Device. The id is queued and the flag raised before the request, so the answering
	 * CallBack_SnapShot finds both.
	 */
	private Handler snapShotHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int id = msg.arg1;
			Device device = (Device) msg.obj;
			snapQueue.add(id);
			isSnapShot = true;
			device.getsnapShot();
		};
	};

	/**
	 * Binds the DAOs and the notification service to the given context, and creates the
	 * WvrDeviceManager that will receive the second library's callbacks. No SDK call happens until
	 * initialize.
	 */
	public DeviceManager(Context context) {
		this.context = context;
		deviceDao = DeviceDao.getInstance(context);
		messageDao = MessageDao.getInstance(context);
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		wvrDeviceManager = new WvrDeviceManager(this,context);
	}

	/**
	 * The first caller's context is kept. Contexts passed on later calls are ignored once the
	 * instance exists.
	 */
	public static DeviceManager getDeviceManager(Context context) {
		if (instance == null) {
			instance = new DeviceManager(context);
		}
		return instance;
	}

	/**
	 * Rebuilds the device list from storage, starts both libraries with their callback targets,
	 * then opens a connection for each stored device.
	 */
	public void initialize() {
		List<DeviceModel> deviceModels = deviceDao.queryDevices();
		// Clearing first lets a repeated call rebuild the list from storage instead of adding
		// duplicate Device objects.
		deviceList.clear();
		if (deviceModels.size() > 0) {
			for (DeviceModel deviceModel : deviceModels) {
				Device device = new Device();
				device.setDeviceModel(deviceModel);
				deviceList.add(device);
			}
		}
		// This object is registered as the DeviceSDK callback target, which is how the CallBack_*
		// methods in this class receive its events.
		DeviceSDK.initialize("");
		DeviceSDK.setCallback(this);
		DeviceSDK.networkDetect();

		// WVR events go to wvrDeviceManager rather than here; it was given this manager in the
		// constructor.
		WvrDeviceSDK.initializeWvr("");
		WvrDeviceSDK.setWvrCallback(wvrDeviceManager);
		WvrDeviceSDK.NetworkDetect();

		// Connections are opened last, after both libraries are initialized and their callback
		// targets registered.
		for (Device device : deviceList) {
			device.createDevice();
		}

	}

	public void setOnvifListener(OnvifListener onvifListener) {
		this.onvifListener = onvifListener;
	}

	/**
	 * Search results go to the given object, not to this manager. Call this before searchDevice,
	 * and unInitSearchDevice when searching is done.
	 */
	public void initSearchDevice(Object object) {
		DeviceSDK.initSearchDevice();
		DeviceSDK.setSearchCallback(object);
	}

	public void searchDevice() {
		DeviceSDK.searchDevice();
	}

	public void unInitSearchDevice() {
		DeviceSDK.unInitSearchDevice();
	}

	/**
	 * Reopens each device in list order with a 50 ms pause after each one, so ten devices block
	 * the calling thread for at least half a second. An interrupt is only printed, and the loop
	 * goes on to the next device.
	 */
	public void refreshDeviceList() {
		for (Device device : deviceList) {
			try {
				device.reOpenDevice();
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only type-0 devices have their connection destroyed here. Any other type is still removed
	 * from memory, and its stored row and stored messages are deleted by devID. Both list screens
	 * are then told to reload.
	 */
	public void deleteDevice(Device device) {
		if (device.getDeviceModel().getDeviceType() == 0) {
			device.destoryDevice();
		}
		deviceList.remove(device);
		deviceDao.deleteDevice(device.getDeviceModel().getDevID());
		messageDao.deleteDeviceMessage(device.getDeviceModel().getDevID());
		if (deviceStatusListener != null) {
			deviceStatusListener.loadListData(deviceList);
		}
		if (deviceMessageListener != null) {
			deviceMessageListener.notifyChangeData();
		}
	}	

	/**
	 * Writes the device's current model to storage. The in-memory Device is not replaced.
	 */
	public void updateDevice(Device device) {
		deviceDao.updateDevice(device.getDeviceModel());
	}

	/**
	 * Closes every device, the mount devices of type-1 devices, and both libraries. Afterwards
	 * initialize must run again before devices can be used.
	 */
	public void destory() {
		for (Device device : deviceList) {
			device.destoryDevice();
			// Type-1 devices also hold mount devices keyed by channel, and each of those has its
			// own connection to close.
			if (device.getDeviceModel().getDeviceType() == 1) {
				Map<Integer, MountDevice> mountList = device.getWvrMountDeviceMap();
				for(Map.Entry<Integer, MountDevice> listModel : mountList.entrySet()) {
					MountDevice model = listModel.getValue();
					model.destoryWvrMountDevice();
				}
			}
		}
		// The libraries are shut down only after the loop has closed all connections. The list is
		// cleared last, so a later initialize starts from an empty list.
		DeviceSDK.unInitialize();
		WvrDeviceSDK.unInitLibWvr();
		deviceList.clear();
	}

	/*************************************************************************************
	 * 							SDK callback
	**************************************************************************************/
	public void CallBack_TfPicture(long UserID, byte[] buff, int len) {
		System.out.println("---CallBack_TfPicture len ==" + len);
	}

	/**
	 * Stores the status on the first device with this userid. The status values are the ones
	 * passed through CallBack_Event.
	 */
	public void setDeviceStatus(long userid, int status) {
		for (Device device : deviceList) {
			if (device.getUserid() == userid) {
				device.setStatus(status);
				// Status 100 triggers follow-up requests: type 3 asks for its smart alarm list,
				// type 1 asks for parameter 8474, and every type then requests its user
				// parameters. Other status values are only stored.
				if (status == 100) {
					if (device.getDeviceModel().getDeviceType() == 3) {
						device.getSmartAlarmCamList();
					}else if(device.getDeviceModel().getDeviceType() == 1) {
						device.getWvrDeviceParam(8474);
					}
					device.getUserParam();
				}
				break;
			}
		}
	}

	/**
	 * Updates the cached picture of the first device with this userid. An unknown userid is
	 * ignored.
	 */
	public void setDeviceBitmap(long userid, Bitmap bitmap) {
		for (Device device : deviceList) {
			if (device.getUserid() == userid) {
				device.setBitmap(bitmap);
				break;
			}
		}
	}

	/**
	 * Matches by devID with equals and returns the first hit, or null when no device has that id.
	 */
	public Device getDevice(String did) {
		Device device = null;
		for (Device item : deviceList) {
			if (item.getDeviceModel().getDevID().equals(did)) {
				device = item;
				break;
			}
		}
		return device;
	}

	/**
	 * Searches only type-1 devices, whatever deviceType is passed. It pairs with getDevice(long),
	 * which searches only the other types, so one userid can resolve to different devices
	 * depending on which lookup is used.
	 */
	public Device getDevice(long userid, int deviceType) {
		Device device = null;
		for (Device item : deviceList) {
			if (item.getDeviceModel().getDeviceType() == 1) {
				if (item.getUserid() == userid) {
					device = item;
					break;
				}
			}
		}
		return device;
	}

	/**
	 * Returns the first device with this userid whose type is not 1, or null. Type-1 devices are
	 * found only through the two-argument overload.
	 */
	public Device getDevice(long userid) {
		Device device = null;
		for (Device item : deviceList) {
			if (item.getUserid() == userid) {
				if (item.getDeviceModel().getDeviceType() != 1) {
					device = item;
					break;
				}
			}
		}
		return device;
	}

	/**
	 * Persists the model before opening its connection. The device is appended to the end of the
	 * list, and both list screens are told to reload.
	 */
	public void saveDevice(DeviceModel deviceModel) {
		deviceDao.saveDevice(deviceModel);
		Device device = new Device();
		device.setDeviceModel(deviceModel);
		device.createDevice();
		deviceList.add(device);
		if (deviceStatusListener != null) {
			deviceStatusListener.loadListData(deviceList);
		}
		if (deviceMessageListener != null) {
			deviceMessageListener.notifyChangeData();
		}
	}

	/**
	 * Parses the system-user reply and caches user3 and pwd3 on the first device with this userid.
	 */
	public void setDeviceSystemUser(long userid, String jsonObj) {
		try {
			JSONObject obj = new JSONObject(jsonObj);
			// The first four getString calls keep no value, but each one throws JSONException when
			// its key is missing. A reply that lacks any of the six keys is only printed and
			// leaves every device unchanged.
			obj.getString("user1");
			obj.getString("pwd1");
			obj.getString("user2");
			obj.getString("pwd2");
			String user3 = obj.getString("user3");
			String pwd3 = obj.getString("pwd3");
			for (Device device : deviceList) {
				if (device.getUserid() == userid) {
					device.setSystemUser(user3);
					device.setSystemPasswd(pwd3);
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads zone_arming from the reply and stores it on the first type-3 device with this userid,
	 * then reports it to the status screen. A reply without that key is only printed.
	 */
	private void setDeviceProtectionStatus(long userid, String json) {
		try {
			JSONObject obj = new JSONObject(json);
			int zone_arming = obj.getInt("zone_arming");
			for (Device device : deviceList) {
				if (device.getDeviceModel().getDeviceType() == 3) {
					if (device.getUserid() == userid) {
						device.setZoneArming(zone_arming);
						if (deviceStatusListener != null) {
							deviceStatusListener.receiveDeviceZoneArming(userid, zone_arming);
						}
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves an alarm picture to a file and records the file path on the oldest queued message.
	 */
	private void saveSnapShot(Bitmap bitmap, long userid) {
		// The head id is removed before the device lookup, so a queued id is used up even when no
		// device matches this userid. In that case its message keeps the empty path set in
		// alarmMessage.
		int id = snapQueue.remove(0);
		Device device = getDevice(userid);
		if (device != null) {
			// The file number is one more than the pictures already stored for this devID: with 4
			// stored, the name is the timestamp, "_", the devID, then "_snap_5.jpg".
			int count = messageDao.getPictureCount(device.getDeviceModel().getDevID());
			count += 1;
			String date = fileTimeFormat.format(new Date());
			String fileName = new StringBuilder().append(date).append("_").append(device.getDeviceModel().getDevID()).append("_").append("snap_").append(count).append(".jpg").toString();
			String path = FileHelper.savePicture(bitmap, fileName);
			messageDao.setPicturePath(id, path);
		}
	}

	/**
	 * The Device applies the new credentials itself, using the context. The status screen then
	 * receives the same values keyed by userid.
	 */
	public void updateDeviceUserNameAndPasswd(Device device, String userName, String passwd) {
		device.updateCamPasswd(context, userName, passwd);
		if (deviceStatusListener != null) {
			deviceStatusListener.updateDeviceUsernameAndPwd(device.getUserid(), userName, passwd);
		}
	}

	/**
	 * Returns the live internal list, not a copy.
	 */
	public List<Device> getDeviceList(){
		return deviceList;
	}
	
	/*************************************************************************************
	 * 							CAMERA listener
	**************************************************************************************/
	public void setDeviceStatusListener(DeviceStatusListener deviceStatusListener) {
		// The same listener is also handed to WvrDeviceManager, so status from both libraries
		// reaches one screen. Passing null clears it in both places.
		this.deviceStatusListener = deviceStatusListener;
		wvrDeviceManager.setDeviceStatusListener(deviceStatusListener);
	}
	
	public void setWifiListener(WifiListener wifiListener) {
		this.wifiListener = wifiListener;
		wvrDeviceManager.setWifiListener(wifiListener);
	}

	public void setUserListener(UserListener userListener) {
		this.userListener = userListener;
		wvrDeviceManager.setUserListener(userListener);
	}

	public void setMailListener(MailListener mailListener) {
		this.mailListener = mailListener;
		wvrDeviceManager.setMailListener(mailListener);
	}

	/**
	 * The SD card, alarm, play, message, FTP, alarm-notify, AP, DDNS, alias, language and setting
	 * listeners are kept only here. WvrDeviceManager is not given them.
	 */
	public void setSdCardListener(SdCardListener sdCardListener) {
		this.sdCardListener = sdCardListener;
	}

	public void setDateListener(DateListener dateListener) {
		this.dateListener = dateListener;
		wvrDeviceManager.setDateListener(dateListener);
	}

	public void setAlarmListener(AlarmListener alarmListener) {
		this.alarmListener = alarmListener;
	}
	
	public void setPlayListener(PlayListener playListener) {
		this.playListener = playListener;
	}
	
	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}
	
	public void setDeviceMessageListener(DeviceMessageListener deviceMessageListener) {
		this.deviceMessageListener = deviceMessageListener;
		wvrDeviceManager.setDeviceMessageListener(deviceMessageListener);
	}

	public void setFtpListener(FtpListener ftpListener) {
		this.ftpListener = ftpListener;
	}
	
	public void setAlarmNotityListener(AlarmNotityListener alarmNotityListener) {
		this.alarmNotityListener = alarmNotityListener;
	}
	
	public void setRecorderListener(RecorderListener recorderListener) {
		this.recorderListener = recorderListener;
		wvrDeviceManager.setRecorderListener(recorderListener);
	}

	/**
	 * The switch, WVR setting and WVR message listeners are stored only in WvrDeviceManager; none
	 * of the callbacks in this class reads them.
	 */
	public void setSwitchListener(SwitchListener switchListener) {
		wvrDeviceManager.setSwitchListener(switchListener);
	}

	public void setApListener(ApListener apListener) {
		this.apListener = apListener;
	}
	
	public void setDdnsListener(DdnsListener ddnsListener) {
		this.ddnsListener = ddnsListener;
	}

	public void setAliasListener(AliasListener aliasListener) {
		this.aliasListener = aliasListener;
	}

	public void setSmartAlarmSetListener(SmartAlarmSetListener smartAlarmSetListener) {
		this.smartAlarmSetListener = smartAlarmSetListener;
		wvrDeviceManager.setSmartAlarmSetListener(smartAlarmSetListener);
	}
	
	public void setWvrDevicePlayListener(WvrDevicePlayListener wvrDevicePlayListener) {
		this.wvrDevicePlayListener = wvrDevicePlayListener;
		wvrDeviceManager.setWvrDevicePlayListener(wvrDevicePlayListener);
	}
	
	public void setWvrDeviceSettingListener(WvrDeviceSettingListener deviceSettingListener) {
		wvrDeviceManager.setDeviceSettingListener(deviceSettingListener);
	}
	
	public void setWvrMessageListener(WvrMessageListener wvrMessageListener) {
		wvrDeviceManager.setWvrMessageListener(wvrMessageListener);
	}
	
	public void setDoorBellLanguageListener(DoorBellLanguageListener doorBellLanguageListener) {
		this.doorBellLanguageListener = doorBellLanguageListener;
	}
	
	public void setSettingListener(SettingListener settingListener) {
		this.settingListener = settingListener;
	}
	/*************************************************************************************
	 * 							CAMERA callback
	**************************************************************************************/
	public void CallBack_SnapShot(long UserID, byte[] buff, int len) {
		// The image is decoded before any branch. If buff cannot be decoded, BitmapFactory returns
		// null, and that null is cached and passed on like a picture.
		Bitmap bitmap = BitmapFactory.decodeByteArray(buff, 0, len);
		// The first snapshot callback after an alarm request clears the flag and is treated as the
		// alarm picture. Any later callbacks go to the plain refresh branch.
		if (isSnapShot) {
			isSnapShot = false;
			synchronized (snapQueue) {
				// With the flag set but the queue empty, the decoded picture is dropped: even the
				// thumbnail is not refreshed.
				if (!snapQueue.isEmpty()) {
					setDeviceBitmap(UserID, bitmap);
					// Example: an alarm on a type-0 device queues message id 12 and sets the flag.
					// The next snapshot is cached on the device, written to a file, and its path
					// is stored on message 12.
					saveSnapShot(bitmap, UserID);
					if (deviceStatusListener != null) {
						deviceStatusListener.receiveDeviceImage(UserID, bitmap, 0);
					}
					if (deviceMessageListener != null) {
						deviceMessageListener.receiveDeviceImage(UserID, bitmap, 0);
					}
					if (alarmNotityListener != null) {
						alarmNotityListener.callBack_SnapShot(bitmap);
					}
				}
			}
			
		}else {
			// Ordinary snapshots only refresh the thumbnail and the two list screens.
			// alarmNotityListener hears only about alarm pictures.
			setDeviceBitmap(UserID, bitmap);
			if (deviceStatusListener != null) {
				deviceStatusListener.receiveDeviceImage(UserID, bitmap, 0);
			}
			
			if (deviceMessageListener != null) {
				deviceMessageListener.receiveDeviceImage(UserID, bitmap, 0);
			}
		}
	}

	public void CallBack_GetParam(long UserID, long nType, String param) {
		System.out.println("nType ==" + nType);
		// Each listed type code sends the raw JSON string to one listener method. Codes not
		// listed, and listeners that are null, drop the reply.
		switch ((int) nType) {
		case 8193:
			if (userListener != null) {
				userListener.networkGetParamsResult(UserID, param);
			}
			break;
		case 8195:
			// The user reply first updates the cached system user on the device, then goes to the
			// screen.
			setDeviceSystemUser(UserID, param);
			if (userListener != null) {
				userListener.userGetParamsResult(UserID, param);
			}
			break;
		case 8201:
			if (mailListener != null) {
				mailListener.mailGetParamsResult(UserID, param);
			}
			break;
		case 8225:
			if (sdCardListener != null) {
				sdCardListener.sdCardGetParamsResult(UserID, param);
			}
			break;
		case 8199:
			if (ftpListener != null) {
				ftpListener.FtpGetParamsResult(UserID, param);
			}
			break;

		case 8214:
			if (dateListener != null) {
				dateListener.dateGetParamsResult(UserID, param);
			}
			break;
		case 8197:
			if (ddnsListener != null) {
				ddnsListener.ddnsGetParamsResult(UserID, param);
			}
			break;
		case 8216:
			if (alarmListener != null) {
				alarmListener.alarmGetParamsResult(UserID, param);
			}
			break;
		case 10003:
			if (smartAlarmSetListener != null) {
				smartAlarmSetListener.smartAlarmCodeGetParamsResult(UserID, param);
			}
			if (playListener != null) {
				playListener.smartAlarmCodeGetParamsResult(UserID, param);
			}
			// After both listeners are called, the same reply is parsed for zone_arming and stored
			// on the matching type-3 device.
			setDeviceProtectionStatus(UserID, param);
			break;
		case 9993:
			if (onvifListener != null) {
				onvifListener.onvifGetParamsResult(UserID, param);
			}
			break;
		case 9995:
			if (onvifListener != null) {
				onvifListener.rtspGetParamsResult(UserID, param);
			}
			break;
		case 8211:
			if (wifiListener != null) {
				wifiListener.WifiGetParamsResult(UserID, param);
			}
			break;
		case 8212:
			if (wifiListener != null) {
				wifiListener.WifiScanResult(UserID, param);
			}
			break;
		case 10012:
			if (doorBellLanguageListener != null) {
				doorBellLanguageListener.languageGetParamsResult(UserID, param);
			}
			break;
		case 9985:
			if (aliasListener != null) {
				aliasListener.aliasGetParamsResult(UserID, param);
			}
			break;
		case 9987:
			if(apListener != null) {
				apListener.apGetParamsResult(UserID, param);
			}
			break;
			case 8229:
				if(playListener != null) {
					playListener.cameraGetParamsResult(UserID, param);
				}
				break;
		case 10031:
			if (settingListener != null) {
				settingListener.getParamsResult(UserID, param);
			}
			break;
		}
	}

	public void CallBack_SetParam(long UserID, long nType, int nResult) {
		 // Reports the outcome of a parameter write. nResult is passed through unchanged, and
		 // unlisted codes are ignored.
		 switch ((int) nType) { 			 
            case 8194: 
            	if(userListener != null) {
            		userListener.userSetParamsResult(UserID, nType, nResult);
            	}
                 break; 
             case 8192:
            	 if(userListener != null) {
            		 userListener.networkSetParamsResult(UserID, nType, nResult);
            	 }
            	 break;
             case 8200:
            	 if(mailListener != null) {
            		 mailListener.setMailParamsResult(UserID, nType, nResult);
            	 }
            	 break;
             case 8226:
            	 if(sdCardListener != null) {
            		 sdCardListener.setsdCardParamsResult(UserID, nType, nResult);
            	 }
            	 break;
             // 8226 and 8228 both go to the same SD card result method, as do 8197 and 8210 for
             // Wi-Fi. The listener receives nType, so it can tell them apart.
             case 8228:
            	 if(sdCardListener != null) {
            		 sdCardListener.setsdCardParamsResult(UserID, nType, nResult);
            	 }
            	 break;
             case 8198:
            	 if(ftpListener != null) {
            		 ftpListener.setFtpParamsResult(UserID, nType, nResult);
            	 }
            	 break;
             case 8213:
            	 if(dateListener != null) {
            		 dateListener.setDateParamsResult(UserID, nType, nResult);
            	 }
            	 break;
             case 8196:
            	 if(ddnsListener != null) {
            		 ddnsListener.setDdnsParamsResult(UserID, nType, nResult);
            	 }
            	 break;
             case 8215:
            	 if(alarmListener != null) {
            		 alarmListener.setAlarmParamsResult(UserID, nType, nResult);
            	 }
            	 break;
             case 8197:
            	 if(wifiListener != null) {
            		 wifiListener.setWifiParamsResult(UserID, nType, nResult);
            	 }
            	 break;
             case 10030:
            	 if(settingListener != null) {
            		 settingListener.setParamsResult(UserID, nType, nResult);
            	 }
            	 break;
             case 9994:
            	 if(onvifListener != null) {
            		 onvifListener.setonvifParamsResult(UserID, nType, nResult);
            	 }
            	 break;
             case 8210:
            	 if(wifiListener != null) {
            		 wifiListener.setWifiParamsResult(UserID, nType, nResult);
            	 }
            	 break;
             case 10011:
            	 if(doorBellLanguageListener != null) {
            		 doorBellLanguageListener.setLanguageParamsResult(UserID, nType, nResult);
            	 }
            	 break;
             case 9986:
            	 if(aliasListener != null) {
            		 aliasListener.setAliasParamsResult(UserID, nType, nResult);
            	 }
            	 break;
            case 10005:
            	if(smartAlarmSetListener != null) {
            		smartAlarmSetListener.setSmartAlarmCodeParamsResult(UserID, nType, nResult);
            	}
            	break;
            case 9988:
            	if(apListener != null) {
            		apListener.setApParamsResult(UserID, nType, nResult);
            	}
            	break;
             
		 }    
	}

	public void CallBack_Event(long UserID, long nType) {
		int status = (int) nType;
		// The status is stored on the device before the listeners run, so a listener that reads
		// the Device sees the new value. Both listeners get the same int, with 0 as the last
		// argument.
		setDeviceStatus(UserID, status);
		if (deviceStatusListener != null) {
			deviceStatusListener.receiveDeviceStatus(UserID, status, 0);
		}
		if(deviceMessageListener != null) {
			deviceMessageListener.receiveDeviceStatus(UserID, status, 0);
		}
	}

	public void VideoData(long UserID, byte[] VideoBuf, int h264Data, int nLen, int Width, int Height, int time) {

	}

	public void callBackAudioData(long nUserID, byte[] pcm, int size) {
		// Audio frames go to the live-view screen and the recorder, when each is set.
		if(playListener != null) {
			playListener.callBackAudioData(nUserID, pcm, size);
		}
		if(recorderListener != null) {
			recorderListener.callBackAudioData(nUserID, pcm, size);
		}
	}

	public void CallBack_RecordFileList(long UserID, int filecount, String fname, String strDate, int size) {
		// Each record file entry from the device is passed to the message screen without change.
		if(messageListener != null) {
			messageListener.recordFileList(UserID, filecount, fname, strDate, size);
		}
	}

	public void CallBack_P2PMode(long UserID, int nType) {

	}

	public void CallBack_RecordPlayPos(long userid, int pos) {
		// The playback position is forwarded unchanged to the recorder listener.
		if(recorderListener != null) {
			recorderListener.callBack_RecordPlayPos(userid, pos);
		}
	}	

	public void CallBack_VideoData(long nUserID, byte[] data, int type, int size) {
		// Video frames go only to the play listener; VideoData above does nothing with its frames.
		if(playListener != null) {
			playListener.callBackVideoData(nUserID, data, type, size);
		}
	}
	
	public void CallBack_RecordPicture(long UserID, byte[] buff, int len) {
		
	}
	
	public void CallBack_RecordFileListV2(long UserID, String param) {
		
	}
	
	/**************************************************************************
	 *  					WVR Camera
	 *************************************************************************/
	void CallBack_RGB(long userid, byte[] rgb, int w, int h, int bitcount) {
		
	}
	
	/**************************************************************************
	 *  				SMART ALARM CAMERA AND WVR
	 *************************************************************************/
	public void CallBack_AlarmMessage(long UserID, int nType) {
		// Passing -1 for deviceType selects the lookup that skips type-1 devices, and -1 for
		// channel means no channel.
		alarmMessage(UserID, nType, -1, -1);
	}
	/**
	 * Stores an alarm message for the device and notifies the user.
	 * @param UserID
	 * @param nType
	 * @param channel
	 * @param deviceType
	 */
	public void alarmMessage(final long UserID, final int nType,final int channel,int deviceType) {
		// Holding alarmLock keeps alarms from different callback threads from interleaving their
		// saves and snapshot queueing.
		synchronized (alarmLock) {
			Device device =null;
			// Only deviceType 1, as passed by the caller, selects the type-1 lookup. Any other
			// value, including -1, uses the lookup that skips type 1.
			if(deviceType == 1) {
				device = getDevice(UserID, deviceType);
			}else {
				device = getDevice(UserID);
			}
			String message = null;
			// An alarm for an unknown userid is dropped without saving anything.
			if (device != null) {
				message = notifyMessage(nType,device);
				// notifyMessage falls back to a default string for unknown codes. The empty-string
				// check guards the later concatenation and storage against a null.
				if (TextUtils.isEmpty(message)) {
					message = "";
				}
				// Type-4 alarms are dropped entirely, not even saved, while the device is playing
				// or while its doorBellAlarmMap entry is true.
				if (device.getDeviceModel().getDeviceType() == 4) {
					if (device.isPlaying()) {
						return;
					}

					// containsKey is checked first because get on a missing key returns null, and
					// unboxing that null to boolean would throw.
					if ((DeviceManager.doorBellAlarmMap.containsKey(device.getDeviceModel().getDevID()) && DeviceManager.doorBellAlarmMap.get(device.getDeviceModel().getDevID()))) {
						return;
					}
				}
				// The message is saved before any notification, with an empty path. saveSnapShot
				// later fills in the path using the id returned here.
				MessageModel messageModel = new MessageModel();
				messageModel.setAlarmType(nType);
				messageModel.setDid(device.getDeviceModel().getDevID());
				messageModel.setMessage(message);
				messageModel.setTime(System.currentTimeMillis());
				messageModel.setPath("");
				messageModel.setDeviceName(device.getDeviceModel().getDevName());
				messageModel.setMsgType(3);
				final int id = messageDao.saveMessage(messageModel);
				if (device.getDeviceModel().getDeviceType() == 3) {
					// The range 64 to 95 covers the smart-alarm codes. For example, 70 while the
					// device is playing goes to the live screen instead of a system notification,
					// while 96 always notifies.
					if ((nType >63 && nType <96) && device.isPlaying()) {
						if (playListener != null) {
							playListener.smartAlarmNotify(UserID, message);
						}
						
					}else {
						showNotification(message, device, nType, -1);
					}
					// Whether or not a notification was shown, a type-3 device gets a snapshot
					// 10000 ms later. The id goes in arg1 and arg2, and the device in obj, for
					// snapShotHandler.
					Message msg = snapShotHandler.obtainMessage(0, id, id, device);
					snapShotHandler.sendMessageDelayed(msg, 10000);
				}else if(device.getDeviceModel().getDeviceType() == 1) {
					// Type-1 devices never queue a snapshot. The two branches differ only in
					// whether the channel name is added to the message.
					if(nType >63 && nType <96) {
						if (device.isPlaying()) {
							if (wvrDevicePlayListener != null) {
								wvrDevicePlayListener.smartAlarmNotify(UserID, message,channel,nType);
							}
						}else {
							showNotification(message, device, nType,channel);
						}
					}else {
						// Outside 64 to 95, the name of the channel's mount device is put in front
						// of the message. A channel with no entry, such as -1, leaves the message
						// unchanged.
						MountDevice mountDevice = device.getWvrMountDeviceMap().get(channel);
						if (mountDevice != null) {
							message = mountDevice.getName() + message;
						}
						if (device.isPlaying()) {
							if (wvrDevicePlayListener != null) {
								wvrDevicePlayListener.smartAlarmNotify(UserID, message,channel,nType);
							}
						}else {
							showNotification(message, device, nType,channel);
						}
						
					}
					
				}else {
					// For other types, the snapshot is requested immediately, before the
					// notification. The id is queued first, so the answering callback can match
					// it.
					snapQueue.add(id);
					isSnapShot = true;
					device.getsnapShot();
					showNotification(message, device, nType, -1);
				}
			}
		}
	}
	
	/**
	 * Maps an alarm code to a localized message built from string resources. The device type
	 * changes the result only for codes 68 to 95.
	 */
	public String notifyMessage(int type, Device device) {
		String message = null;
		switch (type) {
		case 32:
			message = context.getResources().getString(R.string.alerm_motion_alarm);
			break;
		case 33:
			message = context.getResources().getString(R.string.alerm_gpio_alarm);
			break;
		case 36:
			message = context.getResources().getString(R.string.alerm_audio_alarm);
			break;
		case 37:
			message = context.getResources().getString(R.string.alerm_ir_alarm);
			break;
		case 38:
			message = context.getResources().getString(R.string.alerm_door_alarm);
			break;
		case 39:
			message = context.getResources().getString(R.string.alerm_smoke_alarm);
			break;
		case 40:
			message = context.getResources().getString(R.string.alerm_bellife_alarm);
			break;
		case 41:
			message = context.getResources().getString(R.string.doorbell_alarm);
			break;
		case 64:
			message = context.getResources().getString(R.string.remote_control_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.smart_protection_lable);
			break;
		case 65:
			message = context.getResources().getString(R.string.remote_control_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.smart_removal_lable);
			break;
		case 66:
			message = context.getResources().getString(R.string.remote_control_lable) + context.getResources().getString(R.string.doorbell_lable) +context.getResources().getString(R.string.main_alarm);
			break;
		case 67:
			message = context.getResources().getString(R.string.remote_control_lable) + context.getResources().getString(R.string.smart_emergency_call_lable) +context.getResources().getString(R.string.main_alarm);
			break;
		// Codes 68 to 95 form seven groups of four: doorbell, hall, window, balcony, bedroom,
		// courtyard and other. For devices other than type 1, the message is the place label,
		// main_alarm, index_lable and a digit equal to (nType - 68) % 4 + 1, so 81 gives the
		// balcony label with "2". Type-1 devices get wvr_channel_alarm for every code in this
		// range.
		case 68:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.doorbell_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"1";
			}
			break;
		case 69:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.doorbell_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"2";
			}
			break;
		case 70:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.doorbell_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"3";
			}
			break;
		case 71:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.doorbell_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"4";
			}
			break;
		case 72:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.hall_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"1";
			}
			break;
		case 73:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.hall_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"2";
			}
			break;
		case 74:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.hall_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"3";
			}
			break;
		case 75:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.hall_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"4";
			}
			break;
		case 76:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.window_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"1";
			}
			break;
		case 77:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.window_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"2";
			}
			break;
		case 78:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.window_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"3";
			}
			break;
		case 79:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.window_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"4";
			}
			break;
		case 80:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.balcony_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"1";
			}
			break;
		case 81:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.balcony_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"2";
			}
			break;
		case 82:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.balcony_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"3";
			}
			break;
		case 83:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.balcony_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"4";
			}
			break;
		case 84:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.bedroom_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"1";
			}
			break;
		case 85:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.bedroom_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"2";
			}
			break;
		case 86:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.bedroom_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"3";
			}
			break;
		case 87:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.bedroom_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"4";
			}
			break;
		case 88:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.courtyard_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"1";
			}
			break;
		case 89:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.courtyard_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"2";
			}
			break;
		case 90:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.courtyard_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"3";
			}
			break;
		case 91:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.courtyard_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"4";
			}
			break;
		case 92:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.other_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"1";
			}
			break;
		case 93:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.other_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"2";
			}
			break;
		case 94:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.other_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"3";
			}
			break;
		case 95:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(R.string.wvr_channel_alarm);
			}else {
				message = context.getResources().getString(R.string.other_lable) + context.getResources().getString(R.string.main_alarm) +context.getResources().getString(R.string.index_lable)+"4";
			}
			break;
		case 96:
			// Code 96 uses the same string as code 33.
			message = context.getResources().getString(R.string.alerm_gpio_alarm);
			break;
		default:
			// Any code not listed, such as a WVR code outside these cases, falls back to the
			// generic channel alarm string.
			message = context.getResources().getString(R.string.wvr_channel_alarm);
			break;
		}
		return message;
	}
	
	/**
	 * Builds the alarm intent for the device type, posts it as notification 1514 with sound and
	 * vibration from saved preferences, and opens the alarm screen directly when the app is in the
	 * foreground.
	 */
	public void showNotification(String message, Device device, int nType, int channel) {
		// Alarm preferences are read fresh on every call, and MODE_MULTI_PROCESS lets changes made
		// in another process be seen. Missing keys fall back to the defaults given below.
		SharedPreferences share = context.getSharedPreferences("AlarmBellSet", Context.MODE_MULTI_PROCESS);
		String strDate = format.format(new Date());
		String title = context.getResources().getString(R.string.app_name);
		String titlePrompt = new StringBuilder().append(title).append(" ").append(message).toString();
		Intent intent = new Intent();
		// For a type-4 device, only the first alarm is shown until isDoorBellCalling is reset.
		// That alarm marks the device in doorBellAlarmMap, which makes alarmMessage drop further
		// alarms from it.
		if (device.getDeviceModel().getDeviceType() == 4) {
			if (isDoorBellCalling) {
				return;
			}else {
				isDoorBellCalling = true;
			}
			// nType 41 sends DOORBELL_TAG as the tag and every other code sends 0. Both open the
			// same activity.
			if (nType == 41) {
				doorBellAlarmMap.put(device.getDeviceModel().getDevID(), true);
				intent.putExtra("tag", DOORBELL_TAG);
				intent.setClass(context, DoorbellNotifytionActivity1.class);
			}else {
				doorBellAlarmMap.put(device.getDeviceModel().getDevID(), true);
				intent.putExtra("tag", 0);
				intent.setClass(context, DoorbellNotifytionActivity1.class);
			}
			
		}else if(device.getDeviceModel().getDeviceType() == 1){
			// Type-1 alarms also carry the channel and the alarm type, so the alarm screen can
			// tell which camera of the device raised it.
			intent.putExtra("channel", channel);
			intent.putExtra("type", nType);
			intent.setClass(context, AlarmNotifytionActivity.class);
		}else {
			intent.setClass(context, AlarmNotifytionActivity.class);
		}
		
		// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context, which
		// this context may be. CLEAR_TOP reuses an alarm screen that is already open.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("did", device.getDeviceModel().getDevID());
		intent.putExtra("time", strDate);
		intent.putExtra("message", message);
		// Uses the older Notification constructor and public fields instead of a builder. The app
		// name followed by the message becomes the ticker text.
		Notification notify = new Notification(R.drawable.app, titlePrompt, System.currentTimeMillis());
		notify.flags = Notification.FLAG_ONGOING_EVENT;
		notify.flags |= Notification.FLAG_AUTO_CANCEL;
		// The request code and target stay the same across calls, so FLAG_UPDATE_CURRENT replaces
		// the extras of one shared PendingIntent. Tapping therefore opens the latest alarm.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, R.drawable.app,	intent, PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
		notify.contentIntent = pendingIntent;
		// The content comes from a custom RemoteViews layout holding the title, message, time and
		// icon.
		notify.contentView = views;
		// set notification content
		notify.contentView.setTextViewText(R.id.no_title, title);
		notify.contentView.setTextViewText(R.id.no_content, message);
		notify.contentView.setTextViewText(R.id.no_time, strDate);
		notify.contentView.setImageViewResource(R.id.no_img, R.drawable.app);


		boolean sound_on_off = share.getBoolean("alarm_bell_on_off", true);
		boolean vibration_on_off = share.getBoolean("alarm_vibration_on_off", true);
		boolean dialog_on_off = share.getBoolean("alarm_dialog_on_off", true);
		// The chosen ringtone is stored as a raw resource id, and the ring length in seconds
		// defaults to 30.
		int resid = share.getInt("alarm_bell", R.raw.sms_received3);
		int len = share.getInt("alarm_bell_len", 30);
		if(sound_on_off) {
			// The sound is addressed as an android.resource URI built from the package name and
			// the resource id.
			notify.sound = Uri.parse("android.resource://"+context.getPackageName()+"/"+resid);
		}
		if(vibration_on_off) {
		    // Thirty 1000 ms entries: Android reads them as a delay followed by alternating on and
		    // off spans, so the device buzzes for one second in every two, over about 30 seconds.
		    long[] vibratePattern ={1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000};
			notify.vibrate = vibratePattern;
		}
		if(sound_on_off || vibration_on_off) {
			// With sound or vibration on, the flags are replaced by FLAG_INSISTENT alone, so the
			// alert repeats until cancelled. The delayed pauseHandler message does that after len
			// seconds: 30 gives 30000 ms.
			notify.flags = Notification.FLAG_INSISTENT;
			pauseHandler.sendEmptyMessageDelayed(0, len * 1000);
		}		

		// invoke notification
		notificationManager.cancel(1514);
		// Cancelling and reposting under the fixed id 1514 keeps only one alarm notification,
		// always showing the latest alarm.
		notificationManager.notify(1514, notify);
		// The activity is opened directly only when BridgeService reports the app is not in the
		// background and the dialog preference is on; otherwise the notification is the only
		// signal.
		if (!BridgeService.isBackground && dialog_on_off) {
			context.startActivity(intent);
		}
	}	


	
}
