/*
 * Plain holder for a device's access-point settings: network name, channel, encryption type and
 * shared key, plus an address, a mask and a start and end IP. Setters store values exactly as
 * given with no checks, and unset fields stay null or 0.
 */
package hsl.p2pipcam.bean;

public class ApModel {
	private String apssid;
	private int apchannel;
	private int apencrypt;
	private String apSharekey;
	/**
	 * Address, mask and range ends are kept as strings; nothing here parses or compares them.
	 */
	private String ipAddr;
	private String apmask;
	private String startIp;
	private String endIp;

	public String getApssid() {
		return apssid;
	}

	public void setApssid(String apssid) {
		this.apssid = apssid;
	}

	public void setApchannel(int apchannel) {
		this.apchannel = apchannel;
	}

	public int getApencrypt() {
		return apencrypt;
	}

	public void setApencrypt(int apencrypt) {
		this.apencrypt = apencrypt;
	}

	public String getApSharekey() {
		return apSharekey;
	}

	public void setApSharekey(String apSharekey) {
		this.apSharekey = apSharekey;
	}

	public String getIpAddr() {
		return ipAddr;
	}

	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
	}

	public String getApmask() {
		return apmask;
	}

	public void setApmask(String apmask) {
		this.apmask = apmask;
	}

	public String getStartIp() {
		return startIp;
	}

	public void setStartIp(String startIp) {
		this.startIp = startIp;
	}

	public String getEndIp() {
		return endIp;
	}

	public void setEndIp(String endIp) {
		this.endIp = endIp;
	}
}
