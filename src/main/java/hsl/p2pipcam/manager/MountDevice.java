package hsl.p2pipcam.manager;

import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.component.MyRender;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One camera mounted on a channel of a WVR recorder. It is reached through the recorder, so its
 * handle is made from the recorder's DID and login plus the channel; userid is -1 until then.
 */
public class MountDevice {

	private DeviceModel deviceModel;
	/**
	 * Stays -1 until createWvrMountDevice runs and goes back to -1 after destoryWvrMountDevice.
	 * The render, play and PTZ calls pass it on as it is.
	 */
	private long userid = -1;
	private int channel;
	private String name;
	private String addrIP;
	private String mac;
	private int port;
	private String username;
	private String password;
	private int status;

	/**
	 * Needs setDeviceModel first. The handle is opened with the recorder's DID and login, not with
	 * this camera's own username and password.
	 */
	public void createWvrMountDevice() {
		userid = WvrDeviceSDK.createMountDevice(deviceModel.getDevID(), deviceModel.getUsername(),
				deviceModel.getPassword(), channel);
	}

	public void destoryWvrMountDevice() {
		WvrDeviceSDK.destroyDevice(userid);
		userid = -1;
	}

	public void setWvrRender(MyRender render) {
		WvrDeviceSDK.setRender(userid, render);
	}

	public void startPlayWvrStream(int streamType) {
		WvrDeviceSDK.startPlayStream(userid, streamType);
	}

	public void stopPlayWvrStream() {
		WvrDeviceSDK.stopPlayStream(userid);
	}

	public void ptzControlWvrDevice(int command) {
		WvrDeviceSDK.ptzControl(userid, command);
	}

	/** Takes one entry of the recorder's mount list (8450). */
	void setCamera(JSONObject camera) throws JSONException {
		// A missing key throws JSONException, and any fields read before it keep their new values.
		channel = camera.getInt("channel");
		name = camera.getString("alias");
		addrIP = camera.getString("host");
		mac = camera.getString("MacAddr");
		port = camera.getInt("port");
		username = camera.getString("username");
		password = camera.getString("password");
	}

	public void setDeviceModel(DeviceModel deviceModel) {
		this.deviceModel = deviceModel;
	}

	public long getUserid() {
		return userid;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddrIP() {
		return addrIP;
	}

	public String getMac() {
		return mac;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/** 10 when the recorder reports the camera online (8449 camNstatus). */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
