/*
 * Stand-in for the vendor's native WVR recorder SDK: simulates, in process, the recorders and
 * switches (types 1 and 2) of the data file DeviceSDK reads, and the cameras mounted on a
 * recorder's channels (8450), whose streams come through the recorder. Answers come through
 * WvrDeviceManager's callbacks on DeviceSDK's worker thread. Besides the codes the screens use,
 * it knows 8451/8194 Wi-Fi get/set, 8452 Wi-Fi scan, 8453/8197 date, 8454/8198 alarm settings,
 * 8480/8222 switch state and 8477 (start pairing sensors, listed by 8478 two seconds later).
 */
package hsl.p2pipcam.manager;

import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.manager.DeviceSDK.Handle;
import hsl.p2pipcam.manager.DeviceSDK.Job;
import hsl.p2pipcam.manager.DeviceSDK.Player;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WvrDeviceSDK {

	/** Set codes and the get code whose value each one writes. */
	private static final int[] PAIRS = { 8193, 8466, 8194, 8451, 8196, 8458, 8197, 8453, 8198, 8454,
			8199, 8455, 8201, 8461, 8202, 8450, 8222, 8480 };
	private static final Map<Long, Handle> handles = new ConcurrentHashMap<Long, Handle>();
	private static WvrDeviceManager callback;

	private static Handle online(long userid) {
		Handle h = handles.get(userid);
		return h != null && h.status == 100 ? h : null;
	}

	private static void event(final Handle h, final int status) {
		DeviceSDK.worker.execute(new Job() {
			void work() {
				if (callback != null) {
					callback.CallBack_Event((int) h.id, status);
				}
			}
		});
	}

	/** Reports connecting, then logs in after delay ms. */
	private static void open(final Handle h, long delay) {
		h.status = 0;
		event(h, 0);
		DeviceSDK.worker.schedule(new Job() {
			void work() throws Exception {
				if (h.status == 0) {
					h.status = DeviceSDK.login(h, true);
					event(h, h.status);
				}
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	/** The reachable camera of the data file mounted on a channel of the recorder, or null. */
	private static JSONObject mounted(String did, int channel) throws JSONException {
		JSONArray mounts = new JSONObject(DeviceSDK.param(did, "8450")).getJSONArray("mount_camras");
		JSONArray list = DeviceSDK.data().getJSONArray("devices");
		for (int i = 0; i < mounts.length(); i++) {
			JSONObject mount = mounts.getJSONObject(i);
			for (int j = 0; j < list.length() && mount.getInt("channel") == channel; j++) {
				JSONObject camera = list.getJSONObject(j);
				if (camera.getString("mac").equalsIgnoreCase(mount.getString("MacAddr")) && camera.optBoolean("online", true)) {
					return camera;
				}
			}
		}
		return null;
	}

	/** 8449: device info, and status 10 for each channel whose mounted camera is reachable. */
	private static String info(String did) throws JSONException {
		JSONObject dev = DeviceSDK.device(did), info = new JSONObject(DeviceSDK.param(did, "8449"));
		info.put("alias", dev.getString("name"));
		info.put("deviceid", did);
		info.put("mac", dev.getString("mac"));
		for (int c = 0; c < 4; c++) {
			info.put("cam" + c + "status", mounted(did, c) != null ? 10 : 0);
		}
		return info.toString();
	}

	/** 8467: the cameras the recorder finds on its LAN, the reachable cameras of the data file. */
	private static String cameras() throws JSONException {
		JSONArray list = DeviceSDK.data().getJSONArray("devices"), found = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject dev = list.getJSONObject(i);
			int type = dev.getInt("type");
			if ((type == 0 || type == 3 || type == 4) && dev.optBoolean("online", true)) {
				JSONObject camera = new JSONObject();
				camera.put("alias", dev.getString("name"));
				camera.put("deviceid", dev.getString("did"));
				camera.put("dhcp_enable", 1);
				camera.put("ipaddr", dev.getString("ip"));
				camera.put("mac", dev.getString("mac"));
				camera.put("port", dev.getInt("port"));
				camera.put("username", dev.getString("user"));
				camera.put("password", dev.getString("password"));
				camera.put("streamid", 0);
				found.put(camera);
			}
		}
		return new JSONObject().put("Cameras", found).toString();
	}

	/** 8220: pairs (clear_flag 0) or forgets (1) the sensor with key CodeValue at zone/sit of the zone table. */
	private static void bind(String did, JSONObject set) throws JSONException {
		JSONObject table = new JSONObject(DeviceSDK.param(did, "8474"));
		JSONObject sit = DeviceSDK.sensor(table, set.getInt("zone"), set.getInt("sit"));
		boolean clear = set.getInt("clear_flag") == 1;
		sit.put("code", clear ? 0 : 2);
		sit.put("key", clear ? 0 : set.getInt("CodeValue"));
		sit.put("alias", clear ? "" : set.getString("alias"));
		DeviceSDK.stored(did).put("8474", table.toString());
	}

	/** 8221: writes (clear 0) or empties (clear 1) slot number of the channel's scene list (8479). */
	private static void scene(String did, JSONObject set) throws JSONException {
		String key = "8479/" + set.getInt("channel");
		JSONObject scenes = new JSONObject(DeviceSDK.param(did, key));
		JSONObject scene = scenes.getJSONArray("list").getJSONObject(set.getInt("number"));
		scene.put("used", set.getInt("clear") == 1 ? 0 : 1);
		for (String k : new String[] { "name", "scene_type", "bound", "alertor_type", "alertor_sit" }) {
			scene.put(k, set.get(k));
		}
		DeviceSDK.stored(did).put(key, scenes.toString());
	}

	/*************************************************************************************
	 * 							library and connection
	 **************************************************************************************/
	public static void initializeWvr(String server) {
		DeviceSDK.data();
	}

	public static void setWvrCallback(WvrDeviceManager manager) {
		callback = manager;
	}

	/** The simulated network is in process: nothing to probe. */
	public static void NetworkDetect() {
	}

	public static void unInitLibWvr() {
		for (Handle h : handles.values()) {
			DeviceSDK.stop(h);
		}
		handles.clear();
		callback = null;
	}

	public static long createDevice(String did, String user, String pwd) {
		return createMountDevice(did, user, pwd, -1);
	}

	/** A handle for the camera on a channel of the recorder did, logging in with the recorder's user. */
	public static long createMountDevice(String did, String user, String pwd, int channel) {
		Handle h = new Handle(did, user, pwd, channel);
		handles.put(h.id, h);
		return h.id;
	}

	public static void openDevice(long userid) {
		open(handles.get(userid), 500);
	}

	public static void closeDevice(long userid) {
		Handle h = handles.get(userid);
		if (h != null) {
			DeviceSDK.stop(h);
			h.status = -1;
		}
	}

	public static void destroyDevice(long userid) {
		closeDevice(userid);
		handles.remove(userid);
	}

	/** Streams end and the link drops; the recorder is back three seconds later. */
	public static void rebootDevice(long userid) {
		Handle h = online(userid);
		if (h != null) {
			DeviceSDK.stop(h);
			open(h, 3000);
		}
	}

	/*************************************************************************************
	 * 							parameters
	 **************************************************************************************/
	public static void getParam(long userid, int code) {
		getParam(userid, code, 0);
	}

	/** Answers a read; arg is the channel for the scene list 8479. */
	public static void getParam(final long userid, final int code, final int arg) {
		DeviceSDK.worker.execute(new Job() {
			void work() throws Exception {
				Handle h = online(userid);
				if (h == null || callback == null) {
					return;
				}
				String json;
				switch (code) {
				case 8449:
					json = info(h.did);
					break;
				case 8467:
					json = cameras();
					break;
				case 8477:
					DeviceSDK.stored(h.did).put("pairing", String.valueOf(System.currentTimeMillis()));
					return;
				case 8478:
					String since = DeviceSDK.stored(h.did).get("pairing");
					JSONArray heard = since != null && System.currentTimeMillis() - Long.parseLong(since) >= 2000
							? DeviceSDK.device(h.did).optJSONArray("sensors") : null;
					json = new JSONObject().put("alarm_device_list", heard == null ? new JSONArray() : heard).toString();
					break;
				case 8479:
					json = DeviceSDK.param(h.did, code + "/" + arg);
					break;
				default:
					json = DeviceSDK.param(h.did, String.valueOf(code));
				}
				callback.CallBack_GetParam((int) h.id, code, json);
			}
		});
	}

	/** Stores a write and answers result 1, success. */
	public static void setParam(final long userid, final int code, final String json) {
		DeviceSDK.worker.execute(new Job() {
			void work() throws Exception {
				Handle h = online(userid);
				if (h == null || callback == null) {
					return;
				}
				JSONObject set = new JSONObject(json);
				switch (code) {
				case 8206:
					// formatting the disk drops every recording
					DeviceSDK.stored(h.did).put("formatted", String.valueOf(System.currentTimeMillis()));
					break;
				case 8215:
				case 8217:
					DeviceSDK.zoneCommand(h.did, "8474", set, "alarm_link_channel", "value");
					break;
				case 8220:
					bind(h.did, set);
					break;
				case 8221:
					scene(h.did, set);
					break;
				default:
					DeviceSDK.merge(h.did, String.valueOf(DeviceSDK.getCode(PAIRS, code)), json);
				}
				callback.CallBack_SetParam((int) h.id, code, 1);
			}
		});
	}

	/** On a mounted camera it moves that camera; on the recorder it reaches all its mounted cameras. */
	public static void ptzControl(long userid, int command) {
		Handle h = handles.get(userid);
		for (Handle m : handles.values()) {
			if (m == h || h != null && h.channel < 0 && m.did.equals(h.did)) {
				m.ptz = command;
			}
		}
	}

	/*************************************************************************************
	 * 							mounted camera streams
	 **************************************************************************************/
	public static void setRender(long userid, MyRender render) {
		Handle h = handles.get(userid);
		if (h != null) {
			h.render = render;
		}
	}

	/** Frames come only while the recorder lets the user in and a reachable camera is mounted on the channel. */
	public static void startPlayStream(final long userid, int streamType) {
		DeviceSDK.worker.execute(new Job() {
			void work() throws Exception {
				Handle h = handles.get(userid);
				if (h != null && h.live == null && DeviceSDK.login(h, true) == 100 && mounted(h.did, h.channel) != null) {
					h.live = new Player(h, false, 0, -1);
					h.live.start();
				}
			}
		});
	}

	public static void stopPlayStream(final long userid) {
		DeviceSDK.worker.execute(new Job() {
			void work() {
				Handle h = handles.get(userid);
				if (h != null) {
					h.live = DeviceSDK.halt(h.live);
				}
			}
		});
	}

	/*************************************************************************************
	 * 							recordings
	 **************************************************************************************/
	/** Lists the recordings between two times (seconds): one file per mounted channel every five minutes. */
	public static void getRecordFile(final long userid, final long start, final long end) {
		DeviceSDK.worker.execute(new Job() {
			void work() throws Exception {
				Handle h = online(userid);
				if (h == null || callback == null) {
					return;
				}
				SimpleDateFormat name = new SimpleDateFormat("yyyyMMddHHmmss");
				SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				JSONArray mounts = new JSONObject(DeviceSDK.param(h.did, "8450")).getJSONArray("mount_camras");
				long since = DeviceSDK.recordsSince(h.did) / 1000, now = System.currentTimeMillis() / 1000;
				List<String> files = new ArrayList<String>();
				for (long t = (start + 299) / 300 * 300; t <= end && t + 300 <= now; t += 300) {
					for (int i = 0; i < mounts.length() && t >= since; i++) {
						int channel = mounts.getJSONObject(i).getInt("channel");
						JSONObject file = new JSONObject();
						file.put("FileName", "ch" + channel + "_" + name.format(t * 1000) + ".h264");
						file.put("Channel", channel);
						file.put("StartTime", date.format(t * 1000));
						file.put("EndTime", date.format((t + 299) * 1000));
						file.put("FileSize", DeviceSDK.RECORD_FRAMES);
						file.put("AlarmType", 0);
						files.add(file.toString());
					}
				}
				for (int i = 0; i < files.size(); i++) {
					callback.CallBack_RecordFile((int) h.id, files.size(), i + 1, files.get(i));
				}
			}
		});
	}

	public static void setRecordRender(long userid, MyRender render) {
		Handle h = handles.get(userid);
		if (h != null) {
			h.recordRender = render;
		}
	}

	/** Plays a recording from pos to size (frames), reporting the position and its sound. */
	public static void startPlayRecord(long userid, String file, int pos, int size) {
		final Handle h = online(userid);
		if (h == null) {
			return;
		}
		h.record = DeviceSDK.halt(h.record);
		h.record = new Player(h, true, pos, size) {
			void sent(byte[] yuv, int pos) {
				callback.CallBack_RecordPlayPos((int) h.id, pos);
				byte[] pcm = DeviceSDK.tone(pos);
				callback.CallBack_AudioData((int) h.id, pcm, pcm.length);
			}
		};
		h.record.start();
	}

	/** Stops (or pauses: the app restarts from its own position) a recording. */
	public static void stopPlayRecord(long userid) {
		Handle h = handles.get(userid);
		if (h != null) {
			h.record = DeviceSDK.halt(h.record);
		}
	}

	/*************************************************************************************
	 * 							alarms
	 **************************************************************************************/
	/** Makes a connected recorder report an alarm of a channel (68-95 paired sensors, others channel alarms). */
	public static void raiseAlarm(final String did, final int type, final int channel) {
		DeviceSDK.worker.execute(new Job() {
			void work() {
				for (Handle h : handles.values()) {
					if (h.did.equals(did) && h.channel < 0 && h.status == 100 && callback != null) {
						callback.CallBack_AlarmMessage((int) h.id, type, channel);
					}
				}
			}
		});
	}
}
