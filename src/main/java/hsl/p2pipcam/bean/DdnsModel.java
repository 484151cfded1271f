/*
 * Plain holder for dynamic DNS settings: a status, a service number, server and port, account name
 * and password, and the host name. Values are stored as given; ints default to 0 and strings to
 * null until set.
 */
package hsl.p2pipcam.bean;

public class DdnsModel {
	private int ddnsStatus;
	private int ddnsservice;
	private String ddnsServer;
	/**
	 * The port is a plain int with no range check.
	 */
	private int ddnsPort;
	private String ddnsUserName;
	private String ddnsPwd;
	private String hostname;

	public void setDdnsStatus(int ddnsStatus) {
		this.ddnsStatus = ddnsStatus;
	}

	public int getDdnsservice() {
		return ddnsservice;
	}

	public void setDdnsservice(int ddnsservice) {
		this.ddnsservice = ddnsservice;
	}

	public String getDdnsServer() {
		return ddnsServer;
	}

	public void setDdnsServer(String ddnsServer) {
		this.ddnsServer = ddnsServer;
	}

	public int getDdnsPort() {
		return ddnsPort;
	}

	public void setDdnsPort(int ddnsPort) {
		this.ddnsPort = ddnsPort;
	}

	public String getDdnsUserName() {
		return ddnsUserName;
	}

	public void setDdnsUserName(String ddnsUserName) {
		this.ddnsUserName = ddnsUserName;
	}

	public String getDdnsPwd() {
		return ddnsPwd;
	}

	public void setDdnsPwd(String ddnsPwd) {
		this.ddnsPwd = ddnsPwd;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
}
