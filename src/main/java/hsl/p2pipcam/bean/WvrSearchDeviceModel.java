/*
 * Holds one camera found by a recorder's LAN search: id, alias, IP, MAC, port, login, DHCP and
 * stream numbers, a key value and a checked flag. WvrSearchCameraAdapter shows the alias and IP in
 * each row.
 */
package hsl.p2pipcam.bean;

public class WvrSearchDeviceModel {
	private String deviceid;
	private String alias;
	private String ipaddr;
	private String mac;
	private int port;
	private String username;
	/**
	 * Login fields are plain strings, null until set.
	 */
	private String password;
	private int dhcp_enable;
	private int streamid;
	private int keyValue;
	/**
	 * checked starts false and changes only through setChecked; the adapter in this document does
	 * not read it.
	 */
	private boolean checked;

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getIpaddr() {
		return ipaddr;
	}

	public void setIpaddr(String ipaddr) {
		this.ipaddr = ipaddr;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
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

	public void setDhcp_enable(int dhcp_enable) {
		this.dhcp_enable = dhcp_enable;
	}

	public void setStreamid(int streamid) {
		this.streamid = streamid;
	}

	public int getKeyValue() {
		return keyValue;
	}

	public void setKeyValue(int keyValue) {
		this.keyValue = keyValue;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
