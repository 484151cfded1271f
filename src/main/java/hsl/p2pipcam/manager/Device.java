package hsl.p2pipcam.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.text.TextUtils;

import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.bean.SceneModel;
import hsl.p2pipcam.bean.TerminalModel;
import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.store.DatabaseHelper;
import hsl.p2pipcam.store.DeviceDao;
import hsl.p2pipcam.store.MessageColumn;
import hsl.p2pipcam.store.MessageDao;
import hsl.p2pipcam.util.AudioPlayer;
import hsl.p2pipcam.util.CustomBuffer;
import hsl.p2pipcam.util.CustomBufferData;
import hsl.p2pipcam.util.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One camera, recorder, doorbell, switch or light the app knows. Recorders (type 1) and switches
 * (type 2) are reached through WvrDeviceSDK, all other types through DeviceSDK; their answers come
 * back through WvrDeviceManager and DeviceManager. Pictures and videos taken here are stored as
 * messages (msg_type 1 picture, 2 video).
 */
public class Device {

	private DeviceModel deviceModel;
	/**
	 * -1 until createDevice makes an SDK handle.
	 */
	private long userid = -1;
	private int status;
	private Bitmap bitmap;
	private int zoneArming;
	private boolean playing;
	private String systemUser;
	private String systemPasswd;
	private MyRender render;
	private Context context;
	private FileOutputStream videoOut;
	private CustomBuffer audioBuffer = new CustomBuffer();
	private AudioPlayer audioPlayer;
	private AudioRecord audioRecord;
	private volatile Thread talkThread;
	private SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
	/** Recorder terminals: row 0 the mounted cameras, then one row per alarm zone. */
	private List<TerminalModel> listData = new ArrayList<TerminalModel>();
	/** Recorder zone names to zone index. */
	private Map<String, Integer> wvrZoneMap = new HashMap<String, Integer>();
	/** Recorder scene slots; an unused slot holds null. */
	private Map<Integer, SceneModel> sceneMap = new HashMap<Integer, SceneModel>();
	/** Cameras mounted on the recorder, by channel; filled from its 8450 answer. */
	private Map<Integer, MountDevice> wvrMountDeviceMap = new HashMap<Integer, MountDevice>();

	/**
	 * Types 1 and 2 go through WvrDeviceSDK; every other type goes through DeviceSDK.
	 */
	private boolean isWvr() {
		return deviceModel.getDeviceType() == 1 || deviceModel.getDeviceType() == 2;
	}

	/*************************************************************************************
	 * 							connection
	 **************************************************************************************/
	/** Makes the SDK handle and logs in; the status arrives through CallBack_Event. */
	public void createDevice() {
		if (isWvr()) {
			// Each call makes a new handle and overwrites userid.
			userid = WvrDeviceSDK.createDevice(deviceModel.getDevID(), deviceModel.getUsername(), deviceModel.getPassword());
			WvrDeviceSDK.openDevice(userid);
		} else {
			userid = DeviceSDK.createDevice(deviceModel.getDevID(), deviceModel.getUsername(), deviceModel.getPassword());
			DeviceSDK.openDevice(userid);
		}
	}

	public void reCreateDevice() {
		createDevice();
	}

	/**
	 * The same handle is closed and opened again to reconnect.
	 */
	public void reOpenDevice() {
		if (isWvr()) {
			WvrDeviceSDK.closeDevice(userid);
			WvrDeviceSDK.openDevice(userid);
		} else {
			DeviceSDK.closeDevice(userid);
			DeviceSDK.openDevice(userid);
		}
	}

	public void destoryDevice() {
		if (isWvr()) {
			WvrDeviceSDK.destroyDevice(userid);
		} else {
			DeviceSDK.destroyDevice(userid);
		}
	}

	public void setRestartCamera() {
		// Always DeviceSDK; recorders and switches use setWvrRestartCamera.
		DeviceSDK.rebootDevice(userid);
	}

	public void setWvrRestartCamera() {
		WvrDeviceSDK.rebootDevice(userid);
	}

	/** Keeps the new login in the model and the database. */
	public void updateCamPasswd(Context context, String user, String passwd) {
		deviceModel.setUsername(user);
		deviceModel.setPassword(passwd);
		DeviceDao.getInstance(context).updateDevicePasswd(deviceModel.getDevID(), user, passwd);
	}

	/*************************************************************************************
	 * 							camera parameters (answers through DeviceManager)
	 **************************************************************************************/
	public void getParams(int code) {
		DeviceSDK.getDeviceParam(userid, code);
	}

	public void setParams(int code, String json) {
		DeviceSDK.setDeviceParam(userid, code, json);
	}

	public void getUserParam() {
		if (isWvr()) {
			// Recorders and switches read this with 8466 and the others with 8195. setUserParam
			// always writes through DeviceSDK.
			WvrDeviceSDK.getParam(userid, 8466);
		} else {
			getParams(8195);
		}
	}

	public void setUserParam(String json) {
		setParams(8194, json);
	}

	public void getWifiParam() {
		if (isWvr()) {
			WvrDeviceSDK.getParam(userid, 8451);
		} else {
			getParams(8211);
		}
	}

	public void getWifiList() {
		if (isWvr()) {
			WvrDeviceSDK.getParam(userid, 8452);
		} else {
			getParams(8212);
		}
	}

	public void setDeviceWifiParam(String json) {
		if (isWvr()) {
			// The recorder SDK takes its WiFi settings under 8194, a code DeviceSDK uses for user
			// parameters.
			WvrDeviceSDK.setParam(userid, 8194, json);
		} else {
			setParams(8210, json);
		}
	}

	public void getMailParam() {
		getParams(8201);
	}

	public void setMailParam(String json) {
		setParams(8200, json);
	}

	public void getDeviceFtpParam() {
		getParams(8199);
	}

	public void setDeviceFtpParam(String json) {
		setParams(8198, json);
	}

	public void getDdnsParam() {
		getParams(8197);
	}

	public void setDdnsParam(String json) {
		setParams(8196, json);
	}

	public void getOnvifParam() {
		getParams(9993);
	}

	public void setOnvifParam(String json) {
		setParams(9994, json);
	}

	public void getRtspParam() {
		getParams(9995);
	}

	public void setRtspParam(String json) {
		setParams(9996, json);
	}

	public void getAliasParam() {
		getParams(9985);
	}

	/** Writes the alias to the camera and keeps it as the device name. */
	public void setAliasParam(String json, Context context, String alias) {
		setParams(9986, json);
		// The name is stored locally right after sending, without waiting for the camera's answer.
		deviceModel.setDevName(alias);
		DeviceDao.getInstance(context).updateDeviceName(deviceModel.getDevID(), alias);
	}

	public void getApParam() {
		getParams(9987);
	}

	public void setApParam(String json) {
		setParams(9988, json);
	}

	public void getDoorBellLanguage() {
		getParams(10012);
	}

	public void setDoorBellLanguage(String json) {
		setParams(10011, json);
	}

	/** Opens ({"cmd":1}) or closes ({"cmd":0}) the door lock. */
	public void setDoorBellOnOff(String json) {
		setParams(10013, json);
	}

	/** Tells a ringing doorbell the call was refused. */
	public void setDoorBellBusy() {
		setParams(10014, "{\"busy\":1}");
	}

	public void getIsmartParam() {
		getParams(10031);
	}

	public void setIsmartParam(String json) {
		setParams(10030, json);
	}

	public void setCameraParam(int param, int value) {
		DeviceSDK.cameraControl(userid, param, value);
	}

	public void controlDevice(int command) {
		if (isWvr()) {
			WvrDeviceSDK.ptzControl(userid, command);
		} else {
			DeviceSDK.ptzControl(userid, command);
		}
	}

	/** Zones and sensors of a smart alarm camera (10003); the zone commands below all go as 10005. */
	public void getSmartAlarmCamList() {
		getParams(10003);
	}

	/** Pairs a sensor: {"zone", "sit", "clearAll":0}. */
	public void setSmartAlarmCamCode(String json) {
		setParams(10005, json);
	}

	/** Forgets all sensors: {"clearAll":1}. */
	public void clearSmartAlarm(String json) {
		setParams(10005, json);
	}

	/** Alarm sound of a zone: {"command":20+zone, "audio_enable"}. */
	public void setSmartAudio(String json) {
		setParams(10005, json);
	}

	/** Arms ({"command":10}) or disarms ({"command":11}). */
	public void setProtection(String json) {
		setParams(10005, json);
	}

	/*************************************************************************************
	 * 							recorder and switch (answers through WvrDeviceManager)
	 **************************************************************************************/
	public void getWvrDeviceParam(int code) {
		WvrDeviceSDK.getParam(userid, code);
	}

	public void getWvrDeviceParam(int code, int channel) {
		WvrDeviceSDK.getParam(userid, code, channel);
	}

	public void setWvrDeviceParam(int code, String json) {
		WvrDeviceSDK.setParam(userid, code, json);
	}

	/** The answer reaches WvrDevicePlayListener.callBackMountDevice. */
	public void getWvrMountDevice() {
		getWvrDeviceParam(8450);
	}

	public void getSwitchStatus() {
		getWvrDeviceParam(8480);
	}

	/** Switches ({"status":1} on, 0 off) and reads the state back for the switch listener. */
	public void setSwitchOnOff(String json) {
		setWvrDeviceParam(8222, json);
		// Asked straight after the write, so the listener receives the state that results.
		getSwitchStatus();
	}

	/*************************************************************************************
	 * 							live view, sound and talk
	 **************************************************************************************/
	public void getsnapShot() {
		DeviceSDK.snapShot(userid);
	}

	public void setRender(MyRender render) {
		this.render = render;
		DeviceSDK.setRender(userid, render);
	}

	public void startPlayStream(int streamType) {
		DeviceSDK.startPlayStream(userid, streamType);
	}

	public void stopPlayStream() {
		DeviceSDK.stopPlayStream(userid);
	}

	/** The camera's sound comes back through PlayListener and is played from addAudioData. */
	public synchronized void startPlayAudio() {
		DeviceSDK.startPlayAudio(userid);
		if (audioPlayer == null) {
			audioPlayer = new AudioPlayer(audioBuffer);
			audioPlayer.AudioPlayStart();
		}
	}

	public synchronized void stopPlayAudio() {
		DeviceSDK.stopPlayAudio(userid);
		if (audioPlayer != null) {
			audioPlayer.AudioPlayStop();
			audioPlayer = null;
		}
		// Buffered sound is dropped so the next start doesn't play old data.
		audioBuffer.ClearAll();
	}

	public void addAudioData(CustomBufferData data) {
		audioBuffer.addData(data);
	}

	/** Opens the microphone for talking: 8 kHz 16-bit mono, as the camera plays it. */
	public void initRecorder() {
		// The buffer of 16000 bytes holds half a second: 8000 samples × 2 bytes.
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 16000);
	}

	public void releaseRecord() {
		// Clearing talkThread ends the send loop after its current read.
		talkThread = null;
		audioRecord.release();
	}

	/** Sends the microphone to the camera until stopTalk. */
	public void startTalk() {
		DeviceSDK.startTalk(userid);
		audioRecord.startRecording();
		talkThread = new Thread() {
			public void run() {
				// 640 bytes are 320 samples, which is 40 ms at 8 kHz 16-bit.
				byte[] pcm = new byte[640];
				// The loop runs while this thread is the current talkThread, so stopTalk or a new
				// startTalk ends it. The field is volatile so the change is seen here.
				while (talkThread == this) {
					int len = audioRecord.read(pcm, 0, pcm.length);
					if (len > 0) {
						DeviceSDK.talkAudioData(userid, pcm, len);
					}
				}
			}
		};
		talkThread.start();
	}

	public void stopTalk() {
		talkThread = null;
		audioRecord.stop();
		DeviceSDK.stopTalk(userid);
	}

	/** Has the render hand its next frame to its listener's takePicture. */
	public void capturePicture(Context context) {
		// Needs a render from setRender.
		render.setTakePicture(true);
	}

	public void savePicture(Context context, Bitmap bitmap) {
		MessageDao messageDao = MessageDao.getInstance(context);
		// The number is the stored picture count plus one: with 4 stored the name ends in
		// _pic_5.jpg.
		int count = messageDao.getPictureCount(deviceModel.getDevID()) + 1;
		String fileName = format.format(new Date()) + "_" + deviceModel.getDevID() + "_pic_" + count + ".jpg";
		messageDao.saveMessage(message(1, FileHelper.savePicture(bitmap, fileName)));
	}

	/** Opens the video file for VideoRecorder; returns its path. */
	public String startRecordVideo(Context context, int height, int width) {
		// Kept for saveVideoMessage, which must come after this.
		this.context = context;
		String path = FileHelper.VIDEO_PATH + format.format(new Date()) + "_" + deviceModel.getDevID() + ".h264";
		try {
			videoOut = new FileOutputStream(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The path is returned even when the file could not be opened.
		return path;
	}

	/** Writes a frame as the camera sent it, without its header. */
	public void writeVideoData(byte[] data, int size, int type) {
		try {
			if (videoOut != null) {
				videoOut.write(data, 0, size);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stopRecordVideo() {
		try {
			if (videoOut != null) {
				videoOut.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void saveVideoMessage(String fileName) {
		MessageDao.getInstance(context).saveMessage(message(2, fileName));
	}

	private MessageModel message(int msgType, String path) {
		MessageModel model = new MessageModel();
		model.setDid(deviceModel.getDevID());
		model.setDeviceName(deviceModel.getDevName());
		// The message text is the device name.
		model.setMessage(deviceModel.getDevName());
		model.setMsgType(msgType);
		model.setPath(path);
		model.setTime(System.currentTimeMillis());
		return model;
	}

	/** Converts an I420 frame to RGB565, two bytes a pixel, low byte first as Bitmap.copyPixelsFromBuffer reads it. */
	public void YUV420ToRGB565(byte[] yuv, byte[] rgb, int width, int height) {
		// I420 layout: a Y plane of width*height bytes, then U and V of a quarter each. For
		// 640x480, U starts at 307200, V at 384000, and rgb needs 614400 bytes.
		int uStart = width * height, vStart = uStart + uStart / 4;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = (yuv[y * width + x] & 0xff) - 16;
				// Each U and V sample covers a 2x2 block of pixels.
				int i = y / 2 * (width / 2) + x / 2;
				int u = (yuv[uStart + i] & 0xff) - 128, v = (yuv[vStart + i] & 0xff) - 128;
				// BT.601 limited range in integers scaled by 256, with +128 for rounding. Y 16
				// gives 0 and Y 235 gives (298*219+128)>>8 = 255.
				int r = clamp((298 * c + 409 * v + 128) >> 8);
				int g = clamp((298 * c - 100 * u - 208 * v + 128) >> 8);
				int b = clamp((298 * c + 516 * u + 128) >> 8);
				// Packs 5-6-5 bits: white (255, 255, 255) becomes 0xFFFF.
				int pixel = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
				rgb[2 * (y * width + x)] = (byte) pixel;
				rgb[2 * (y * width + x) + 1] = (byte) (pixel >> 8);
			}
		}
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : value > 255 ? 255 : value;
	}

	/*************************************************************************************
	 * 							messages and recordings
	 **************************************************************************************/
	public List<MessageModel> queryMessageList(Context context) {
		return MessageDao.getInstance(context).queryMessage(deviceModel.getDevID());
	}

	/** Removes a stored message and the picture or video file it names. */
	public void deleteMessage(Context context, MessageModel model) {
		// Every row with the same did, time and msg_type is removed.
		DatabaseHelper.getInstance(context).getWritableDatabase().delete(DatabaseHelper.TABLE.MESSAGE_TABLE,
				MessageColumn.DID + " = ? and " + MessageColumn.TIME + " = ? and " + MessageColumn.MSG_TYPE + " = ?",
				new String[] { model.getDid(), String.valueOf(model.getTime()), String.valueOf(model.getMsgType()) });
		// a video with type 1 lies on the device's card, not here
		if (!TextUtils.isEmpty(model.getPath()) && model.getVideoType() == 0) {
			new File(model.getPath()).delete();
		}
	}

	/** SD card recordings of the days from begin to end; each comes through CallBack_RecordFileList. */
	public void getRecordFile(Calendar begin, Calendar end) {
		// Only the day of each Calendar is sent; the time of day is dropped.
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		DeviceSDK.getRecordFile(userid, day.format(begin.getTime()), day.format(end.getTime()));
	}

	public void setRecordRender(MyRender render) {
		DeviceSDK.setRecordRender(userid, render);
	}

	public void playRecord(String fileName, int pos) {
		DeviceSDK.startPlayRecord(userid, fileName, pos);
	}

	public void playRecordPos(String fileName, int pos) {
		// Same call as playRecord; pos is the start position.
		playRecord(fileName, pos);
	}

	public void stopRecord(String fileName) {
		if (isWvr()) {
			WvrDeviceSDK.stopPlayRecord(userid);
		} else {
			DeviceSDK.stopPlayRecord(userid);
		}
	}

	/** Recorder recordings between two times in seconds; each comes through WvrMessageListener. */
	public void getWvrRecordFile(long start, long end) {
		WvrDeviceSDK.getRecordFile(userid, start, end);
	}

	public void setWvrRecordRender(MyRender render) {
		WvrDeviceSDK.setRecordRender(userid, render);
	}

	public void startWvrPlayRecord(String fileName, int pos, int size) {
		WvrDeviceSDK.startPlayRecord(userid, fileName, pos, size);
	}

	/** The screens resume by starting again from their own position. */
	public void pauseWvrPlayRecord() {
		// Same call as stopWvrPlayRecord.
		WvrDeviceSDK.stopPlayRecord(userid);
	}

	public void stopWvrPlayRecord() {
		WvrDeviceSDK.stopPlayRecord(userid);
	}

	/*************************************************************************************
	 * 							state
	 **************************************************************************************/
	public DeviceModel getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(DeviceModel deviceModel) {
		this.deviceModel = deviceModel;
	}

	public long getUserid() {
		return userid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getZoneArming() {
		return zoneArming;
	}

	public void setZoneArming(int zoneArming) {
		this.zoneArming = zoneArming;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public void setSystemUser(String systemUser) {
		this.systemUser = systemUser;
	}

	public void setSystemPasswd(String systemPasswd) {
		this.systemPasswd = systemPasswd;
	}

	/**
	 * The list and the maps below are returned as the live fields, so callers fill and change them
	 * in place.
	 */
	public List<TerminalModel> getListData() {
		return listData;
	}

	public Map<String, Integer> getWvrZoneMap() {
		return wvrZoneMap;
	}

	public Map<Integer, SceneModel> getSceneMap() {
		return sceneMap;
	}

	public Map<Integer, MountDevice> getWvrMountDeviceMap() {
		return wvrMountDeviceMap;
	}
}
