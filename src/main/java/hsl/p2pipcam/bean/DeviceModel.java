/*
 * Serializable record of a saved device: an id, device ID, name, IP, MAC, port, login and type
 * number, plus a check on the password's characters. Accessors only store and return fields.
 */
package hsl.p2pipcam.bean;

import java.io.Serializable;

public class DeviceModel implements Serializable {
	/**
	 * A fixed serialVersionUID keeps copies serialized before a field change readable; fields
	 * added since then read back as defaults.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String devID;
	private String devName;
	private String devIP;
	private String devMac;
	private int port;
	private String username;
	private String password;
	private int deviceType;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDevID() {
		return devID;
	}

	public void setDevID(String devID) {
		this.devID = devID;
	}

	public String getDevName() {
		return devName;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public String getDevIP() {
		return devIP;
	}

	public void setDevIP(String devIP) {
		this.devIP = devIP;
	}

	public String getDevMac() {
		return devMac;
	}

	public void setDevMac(String devMac) {
		this.devMac = devMac;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * True when the password is digits only, which the device list flags as weak.
	 */
	public boolean isNum() {
		// The pattern needs at least one digit, so an empty password gives false and a null
		// password throws NullPointerException; "1234" gives true and "12a4" gives false.
		return password.matches("[0-9]+");
	}
}
