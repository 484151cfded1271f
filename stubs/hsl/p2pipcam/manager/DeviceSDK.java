/*
 * Stand-in for the vendor's native P2P camera SDK: simulates, in process, the cameras listed in the
 * data file stubs/devices.json (read from the working directory; the system property
 * p2pipcam.devices names another file). Logins, parameter reads and writes, snapshots, test-pattern
 * video, a tone as audio, talk, SD card recordings, LAN search and alarms are answered through
 * DeviceManager's callbacks on a background thread, as the native library does. WvrDeviceSDK
 * shares its data, stored values and worker thread.
 */
package hsl.p2pipcam.manager;

import android.graphics.Bitmap;

import hsl.p2pipcam.component.MyRender;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSDK {

	static final int W = 320, H = 240;
	/** Length of every recording, in frames (ten a second): positions and sizes use this unit. */
	static final int RECORD_FRAMES = 3000;
	/** Set codes and the get code whose value each one writes. */
	private static final int[] PAIRS = { 8192, 8193, 8194, 8195, 8196, 8197, 8198, 8199, 8200, 8201,
			8210, 8211, 8213, 8214, 8215, 8216, 8226, 8225, 9986, 9985, 9988, 9987, 9994, 9993, 9996, 9995,
			10011, 10012, 10030, 10031 };

	/** Callbacks of both stand-ins run on this one thread, which alone touches the stored values. */
	static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "p2p-sdk");
			t.setDaemon(true);
			return t;
		}
	});
	private static final Map<Long, Handle> handles = new ConcurrentHashMap<Long, Handle>();
	/** Values written to each device, by DID and parameter key ("code" or "code/argument"). */
	private static final Map<String, Map<String, String>> stored = new HashMap<String, Map<String, String>>();
	private static JSONObject data;
	private static long lastId;
	private static DeviceManager callback;
	private static Object searchCallback;

	/** One connection: a camera, a recorder or a camera mounted on a recorder channel (channel >= 0). */
	static class Handle {
		final long id = nextId();
		final String did, user, pwd;
		final int channel;
		volatile int status = -1, ptz = -1, pan, tilt;
		volatile MyRender render, recordRender;
		volatile boolean audio, talking;
		long talkBytes;
		Player live, record;

		Handle(String did, String user, String pwd, int channel) {
			this.did = did;
			this.user = user;
			this.pwd = pwd;
			this.channel = channel;
		}
	}

	/** Plays test-pattern frames, ten a second, from pos until end (live while end < 0). */
	static class Player extends Thread {
		final Handle h;
		final boolean recorded;
		final int end;
		int pos;
		volatile boolean running = true;

		Player(Handle h, boolean recorded, int pos, int end) {
			this.h = h;
			this.recorded = recorded;
			this.pos = pos;
			this.end = end;
			setDaemon(true);
		}

		public void run() {
			while (running && (end < 0 || pos < end)) {
				if (!recorded) {
					// PTZ commands 0/2/4/6 move up/down/left/right until an odd (stop) command
					switch (h.ptz) {
					case 0: h.tilt -= 4; break;
					case 2: h.tilt += 4; break;
					case 4: h.pan -= 4; break;
					case 6: h.pan += 4; break;
					}
				}
				byte[] yuv = frame(h, pos);
				MyRender render = recorded ? h.recordRender : h.render;
				if (render != null) {
					render.writeSample(yuv, W, H);
				}
				pos++;
				sent(yuv, pos);
				try {
					sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		/** Called after each frame with the position reached. */
		void sent(byte[] yuv, int pos) {
		}
	}

	/** A task on the worker thread; a failure only ends that task. */
	abstract static class Job implements Runnable {
		public void run() {
			try {
				work();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		abstract void work() throws Exception;
	}

	private static synchronized long nextId() {
		return ++lastId;
	}

	static Player halt(Player player) {
		if (player != null) {
			player.running = false;
			player.interrupt();
		}
		return null;
	}

	static void stop(Handle h) {
		h.live = halt(h.live);
		h.record = halt(h.record);
		h.audio = false;
		h.talking = false;
	}

	/** One I420 frame: a checkerboard moving with the frame number and the PTZ position, tinted per device and channel. */
	static byte[] frame(Handle h, int n) {
		byte[] f = new byte[W * H * 3 / 2];
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				f[y * W + x] = (byte) ((((x + 4 * n + h.pan) >> 5) + ((y + h.tilt) >> 5) & 1) == 0 ? 200 : 60);
			}
		}
		int tint = (h.did + h.channel).hashCode();
		Arrays.fill(f, W * H, W * H * 5 / 4, (byte) (64 + (tint & 127)));
		Arrays.fill(f, W * H * 5 / 4, f.length, (byte) (64 + (tint >> 8 & 127)));
		return f;
	}

	/** 100 ms of a 440 Hz tone, 8 kHz 16-bit mono PCM, continuing from frame n. */
	static byte[] tone(int n) {
		byte[] pcm = new byte[1600];
		for (int i = 0; i < 800; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (n * 800 + i) / 8000));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	static synchronized JSONObject data() {
		if (data == null) {
			try {
				File file = new File(System.getProperty("p2pipcam.devices", "stubs/devices.json"));
				byte[] b = new byte[(int) file.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				in.readFully(b);
				in.close();
				data = new JSONObject(new String(b, "UTF-8"));
			} catch (Exception e) {
				throw new IllegalStateException("cannot read the device data file", e);
			}
		}
		return data;
	}

	static JSONObject device(String did) {
		JSONArray list = data().optJSONArray("devices");
		for (int i = 0; i < list.length(); i++) {
			if (list.optJSONObject(i).optString("did").equals(did)) {
				return list.optJSONObject(i);
			}
		}
		return null;
	}

	/** Recorders (1) and switches (2) speak the WVR protocol. */
	static boolean isWvr(JSONObject dev) {
		int type = dev.optInt("type");
		return type == 1 || type == 2;
	}

	static Map<String, String> stored(String did) {
		Map<String, String> values = stored.get(did);
		if (values == null) {
			values = new HashMap<String, String>();
			stored.put(did, values);
		}
		return values;
	}

	/** Current value of a parameter: what was written last, else the factory value of the data file. */
	static String param(String did, String key) throws JSONException {
		JSONObject dev = device(did);
		String code = key.split("/")[0];
		String value = stored(did).get(key);
		boolean factory = value == null;
		if (factory) {
			JSONObject own = dev.optJSONObject("params");
			Object f = own != null && own.has(code) ? own.get(code)
					: data().getJSONObject(isWvr(dev) ? "wvr_params" : "camera_params").opt(code);
			value = f == null ? "{}" : f.toString();
		}
		if (!value.startsWith("{")) {
			return value;
		}
		JSONObject o = new JSONObject(value);
		if (o.has("now")) {
			o.put("now", System.currentTimeMillis() / 1000);
		}
		if (factory) {
			// factory values taken from the device's own entry
			if (o.has("pwd3")) {
				o.put("user3", dev.getString("user"));
				o.put("pwd3", dev.getString("password"));
			}
			if (o.has("alias")) {
				o.put("alias", dev.getString("name"));
			}
			if (code.equals("8193")) {
				o.put("ipaddr", dev.getString("ip"));
				o.put("port", dev.getInt("port"));
			}
		}
		return o.toString();
	}

	/** Writes the keys of json over the current value of key. */
	static void merge(String did, String key, String json) throws JSONException {
		JSONObject current = new JSONObject(param(did, key)), in = new JSONObject(json);
		for (Iterator<String> it = in.keys(); it.hasNext();) {
			String k = it.next();
			current.put(k, in.get(k));
		}
		stored(did).put(key, current.toString());
	}

	static int getCode(int[] pairs, int set) {
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i] == set) {
				return pairs[i + 1];
			}
		}
		return set;
	}

	static JSONObject sensor(JSONObject table, int zone, int sit) throws JSONException {
		return table.getJSONArray("zone").getJSONObject(zone).getJSONArray("sit").getJSONObject(sit);
	}

	/**
	 * Applies an alarm zone command to the zone table under key (cameras 10003, recorders 8474):
	 * clearAll 1 forgets every sensor; zone and sit pair a sensor there (code 1 while pairing, 2 once
	 * paired three seconds later); command 10/11 arms/disarms; commands 20 to 27 set field of zone 0
	 * to 7 from the value under valueKey.
	 */
	static void zoneCommand(final String did, final String key, JSONObject set, String field, String valueKey)
			throws JSONException {
		JSONObject table = new JSONObject(param(did, key));
		JSONArray zones = table.getJSONArray("zone");
		if (set.optInt("clearAll") == 1) {
			for (int z = 0; z < zones.length(); z++) {
				JSONArray sits = zones.getJSONObject(z).getJSONArray("sit");
				for (int s = 0; s < sits.length(); s++) {
					sits.getJSONObject(s).put("code", 0);
				}
			}
		} else if (set.has("sit")) {
			final int zone = set.getInt("zone"), sit = set.getInt("sit");
			sensor(table, zone, sit).put("code", 1);
			worker.schedule(new Job() {
				void work() throws Exception {
					JSONObject paired = new JSONObject(param(did, key));
					JSONObject s = sensor(paired, zone, sit);
					if (s.getInt("code") != 1) {
						return; // cleared while pairing
					}
					s.put("code", 2);
					if (s.has("key")) {
						s.put("key", 4097 + zone * 256 + sit);
					}
					stored(did).put(key, paired.toString());
				}
			}, 3, TimeUnit.SECONDS);
		} else {
			int command = set.getInt("command");
			if (command == 10 || command == 11) {
				table.put("zone_arming", command == 10 ? 1 : 0);
			} else {
				zones.getJSONObject(command - 20).put(field, set.getInt(valueKey));
			}
		}
		stored(did).put(key, table.toString());
	}

	/** Recordings made before the card was last formatted are gone. */
	static long recordsSince(String did) {
		String formatted = stored(did).get("formatted");
		return formatted == null ? 0 : Long.parseLong(formatted);
	}

	/** Status a login gets: 100 online, 1 wrong user or password, 5 unknown DID, 9 offline. */
	static int login(Handle h, boolean wvr) throws JSONException {
		JSONObject dev = device(h.did);
		if (dev == null || isWvr(dev) != wvr) {
			return 5;
		}
		if (!dev.optBoolean("online", true)) {
			return 9;
		}
		JSONObject users = new JSONObject(param(h.did, wvr ? "8466" : "8195"));
		return users.getString("user3").equals(h.user) && users.getString("pwd3").equals(h.pwd) ? 100 : 1;
	}

	private static Handle online(long userid) {
		Handle h = handles.get(userid);
		return h != null && h.status == 100 ? h : null;
	}

	private static void event(final Handle h, final int status) {
		worker.execute(new Job() {
			void work() {
				if (callback != null) {
					callback.CallBack_Event(h.id, status);
				}
			}
		});
	}

	/** Reports connecting, then logs in after delay ms and sends a snapshot once online. */
	private static void open(final Handle h, long delay) {
		h.status = 0;
		event(h, 0);
		worker.schedule(new Job() {
			void work() throws Exception {
				if (h.status != 0) {
					return;
				}
				h.status = login(h, false);
				event(h, h.status);
				if (h.status == 100) {
					snapShot(h.id);
				}
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	/*************************************************************************************
	 * 							library
	 **************************************************************************************/
	public static void initialize(String server) {
		data();
	}

	public static void unInitialize() {
		for (Handle h : handles.values()) {
			stop(h);
		}
		handles.clear();
		callback = null;
	}

	public static void setCallback(DeviceManager manager) {
		callback = manager;
	}

	/** The simulated network is in process: nothing to probe. */
	public static void networkDetect() {
	}

	/** The search needs no socket in process; setSearchCallback names who gets the results. */
	public static void initSearchDevice() {
	}

	public static void setSearchCallback(Object object) {
		searchCallback = object;
	}

	public static void unInitSearchDevice() {
		searchCallback = null;
	}

	/** Reports every reachable device of the data file to the search callback's CallBack_SearchDevice(String). */
	public static void searchDevice() {
		worker.execute(new Job() {
			void work() throws Exception {
				JSONArray list = data().getJSONArray("devices");
				for (int i = 0; i < list.length() && searchCallback != null; i++) {
					JSONObject dev = list.getJSONObject(i);
					if (!dev.optBoolean("online", true)) {
						continue;
					}
					JSONObject info = new JSONObject();
					info.put("DeviceID", dev.getString("did"));
					info.put("DeviceName", dev.getString("name"));
					info.put("DeviceType", dev.getInt("type"));
					info.put("IP", dev.getString("ip"));
					info.put("Port", dev.getInt("port"));
					info.put("Mac", dev.getString("mac"));
					info.put("SmartConnect", dev.optInt("smartconnect"));
					searchCallback.getClass().getMethod("CallBack_SearchDevice", String.class)
							.invoke(searchCallback, info.toString());
				}
			}
		});
	}

	/**
	 * A camera marked "pairing" in the data file waits for Wi-Fi: sent the name and password of the
	 * home network (camera_params 8211) by smart connection or sound wave, it joins it, goes online
	 * and answers searches with SmartConnect 1. Any other name or password leaves it waiting.
	 */
	public static void joinWifi(final String ssid, final String password) {
		worker.execute(new Job() {
			void work() throws Exception {
				JSONObject net = data().getJSONObject("camera_params").getJSONObject("8211");
				JSONArray list = data().getJSONArray("devices");
				for (int i = 0; i < list.length(); i++) {
					JSONObject dev = list.getJSONObject(i);
					if (dev.optBoolean("pairing") && net.getString("ssid").equals(ssid)
							&& net.getString("wpa_psk").equals(password)) {
						dev.put("online", true).put("smartconnect", 1);
					}
				}
			}
		});
	}

	/** The waiting cameras hear what VoicePlayer plays: hex of SSID length, SSID, password length, password. */
	public static void hearTones(String text) {
		byte[] b = new byte[text.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		int n = b[0] & 0xff;
		joinWifi(new String(b, 1, n, StandardCharsets.UTF_8), new String(b, n + 2, b[n + 1] & 0xff, StandardCharsets.UTF_8));
	}

	/*************************************************************************************
	 * 							connection
	 **************************************************************************************/
	public static long createDevice(String did, String user, String pwd) {
		Handle h = new Handle(did, user, pwd, -1);
		handles.put(h.id, h);
		return h.id;
	}

	public static void openDevice(long userid) {
		open(handles.get(userid), 500);
	}

	public static void closeDevice(long userid) {
		Handle h = handles.get(userid);
		if (h != null) {
			stop(h);
			h.status = -1;
		}
	}

	public static void destroyDevice(long userid) {
		closeDevice(userid);
		handles.remove(userid);
	}

	/** Streams end and the link drops; the camera is back three seconds later. */
	public static void rebootDevice(long userid) {
		Handle h = online(userid);
		if (h != null) {
			stop(h);
			open(h, 3000);
		}
	}

	/*************************************************************************************
	 * 							parameters
	 **************************************************************************************/
	public static void getDeviceParam(final long userid, final int code) {
		worker.execute(new Job() {
			void work() throws Exception {
				Handle h = online(userid);
				if (h != null && callback != null) {
					callback.CallBack_GetParam(h.id, code, param(h.did, String.valueOf(code)));
				}
			}
		});
	}

	/** Stores a write (10005 is a zone command, 8228 formats the card) and answers result 1, success. */
	public static void setDeviceParam(final long userid, final int code, final String json) {
		worker.execute(new Job() {
			void work() throws Exception {
				Handle h = online(userid);
				if (h == null) {
					return;
				}
				if (code == 10005) {
					zoneCommand(h.did, "10003", new JSONObject(json), "alarm_audio", "audio_enable");
				} else if (code == 8228) {
					stored(h.did).put("formatted", String.valueOf(System.currentTimeMillis()));
					JSONObject sd = new JSONObject(param(h.did, "8225"));
					sd.put("sdfree", sd.getInt("sdtotal"));
					stored(h.did).put("8225", sd.toString());
				} else {
					merge(h.did, String.valueOf(getCode(PAIRS, code)), json);
				}
				if (callback != null) {
					callback.CallBack_SetParam(h.id, code, 1);
				}
			}
		});
	}

	/** Camera parameter ids (setCameraParam) and their names in the 8229 answer. */
	private static String cameraParamName(int param) {
		switch (param) {
		case 0: return "resolution";
		case 1: return "brightness";
		case 2: return "contrast";
		case 3: return "mode";
		case 5: return "flip";
		case 6: return "framerate";
		case 13: return "bitrate";
		default: return "param" + param;
		}
	}

	public static void cameraControl(final long userid, final int param, final int value) {
		worker.execute(new Job() {
			void work() throws Exception {
				Handle h = online(userid);
				if (h != null) {
					JSONObject values = new JSONObject(param(h.did, "8229"));
					values.put(cameraParamName(param), value);
					stored(h.did).put("8229", values.toString());
				}
			}
		});
	}

	public static void ptzControl(long userid, int command) {
		handles.get(userid).ptz = command;
	}

	/*************************************************************************************
	 * 							pictures, streams and talk
	 **************************************************************************************/
	public static void snapShot(final long userid) {
		worker.execute(new Job() {
			void work() {
				Handle h = online(userid);
				if (h == null || callback == null) {
					return;
				}
				byte[] yuv = frame(h, 0);
				int[] pixels = new int[W * H];
				for (int i = 0; i < pixels.length; i++) {
					pixels[i] = 0xff000000 | (yuv[i] & 0xff) * 0x010101;
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Bitmap.createBitmap(pixels, W, H, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
				callback.CallBack_SnapShot(h.id, out.toByteArray(), out.size());
			}
		});
	}

	public static void setRender(long userid, MyRender render) {
		handles.get(userid).render = render;
	}

	/** Live video: frames to the render and, with a 32-byte frame header, to CallBack_VideoData; sound while audio is on. */
	public static void startPlayStream(long userid, int streamType) {
		final Handle h = online(userid);
		if (h == null || h.live != null) {
			return;
		}
		h.live = new Player(h, false, 0, -1) {
			void sent(byte[] yuv, int pos) {
				byte[] data = new byte[32 + yuv.length];
				System.arraycopy(yuv, 0, data, 32, yuv.length);
				callback.CallBack_VideoData(h.id, data, 0, data.length);
				if (h.audio) {
					byte[] pcm = tone(pos);
					callback.callBackAudioData(h.id, pcm, pcm.length);
				}
			}
		};
		h.live.start();
	}

	public static void stopPlayStream(long userid) {
		Handle h = handles.get(userid);
		h.live = halt(h.live);
	}

	public static void startPlayAudio(long userid) {
		handles.get(userid).audio = true;
	}

	public static void stopPlayAudio(long userid) {
		handles.get(userid).audio = false;
	}

	public static void startTalk(long userid) {
		Handle h = online(userid);
		if (h != null) {
			h.talking = true;
		}
	}

	public static void stopTalk(long userid) {
		handles.get(userid).talking = false;
	}

	/** PCM the app sends while talking; the camera takes it in (counted in talkBytes). */
	public static void talkAudioData(long userid, byte[] pcm, int len) {
		Handle h = handles.get(userid);
		if (h.talking) {
			h.talkBytes += len;
		}
	}

	/*************************************************************************************
	 * 							SD card recordings
	 **************************************************************************************/
	/** Lists the recordings from the first to the last day ("yyyyMMdd"): one at each hour of record_hours. */
	public static void getRecordFile(final long userid, final String firstDay, final String lastDay) {
		worker.execute(new Job() {
			void work() throws Exception {
				Handle h = online(userid);
				if (h == null) {
					return;
				}
				SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
				SimpleDateFormat name = new SimpleDateFormat("yyyyMMddHHmmss");
				SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				JSONObject dev = device(h.did);
				JSONArray hours = dev.has("record_hours") ? dev.getJSONArray("record_hours") : data().getJSONArray("record_hours");
				long last = day.parse(lastDay).getTime();
				List<Long> times = new ArrayList<Long>();
				Calendar c = Calendar.getInstance();
				for (c.setTime(day.parse(firstDay)); c.getTimeInMillis() <= last; c.add(Calendar.DATE, 1)) {
					for (int i = 0; i < hours.length(); i++) {
						long t = c.getTimeInMillis() + hours.getInt(i) * 3600000L;
						if (t > recordsSince(h.did) && t < System.currentTimeMillis()) {
							times.add(t);
						}
					}
				}
				for (long t : times) {
					callback.CallBack_RecordFileList(h.id, times.size(), name.format(t) + ".h264", date.format(t), RECORD_FRAMES);
				}
			}
		});
	}

	public static void setRecordRender(long userid, MyRender render) {
		handles.get(userid).recordRender = render;
	}

	/** Plays a recording from pos, reporting the position (in frames) and its sound. */
	public static void startPlayRecord(long userid, String file, int pos) {
		final Handle h = online(userid);
		if (h == null) {
			return;
		}
		h.record = halt(h.record);
		h.record = new Player(h, true, pos, RECORD_FRAMES) {
			/** The camera opens the file first: the screen is set up before the first frame comes. */
			public void run() {
				try {
					sleep(100);
				} catch (InterruptedException e) {
					return;
				}
				super.run();
			}

			void sent(byte[] yuv, int pos) {
				callback.CallBack_RecordPlayPos(h.id, pos);
				byte[] pcm = tone(pos);
				callback.callBackAudioData(h.id, pcm, pcm.length);
			}
		};
		h.record.start();
	}

	public static void stopPlayRecord(long userid) {
		Handle h = handles.get(userid);
		h.record = halt(h.record);
	}

	/*************************************************************************************
	 * 							alarms
	 **************************************************************************************/
	/** Makes a connected camera report an alarm (32 motion, 33 input, 41 doorbell, 64-95 paired sensors ...). */
	public static void raiseAlarm(final String did, final int type) {
		worker.execute(new Job() {
			void work() {
				for (Handle h : handles.values()) {
					if (h.did.equals(did) && h.status == 100 && callback != null) {
						callback.CallBack_AlarmMessage(h.id, type);
					}
				}
			}
		});
	}
}
