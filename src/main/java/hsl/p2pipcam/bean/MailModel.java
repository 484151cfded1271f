/*
 * Plain holder for mail settings: sender, SMTP server, port and SSL flag, login, up to four
 * receivers and an upload flag. Each receiver has its own field rather than a list, so a fifth
 * would need new members and accessors.
 */
package hsl.p2pipcam.bean;

public class MailModel {
	private String sender;
	private String smtpServer;
	private int smtpPort;
	/**
	 * ssl is an int, not a boolean; this class attaches no meaning to its values.
	 */
	private int ssl;
	private String smtpUser;
	private String smtpPasswd;
	/**
	 * Receiver slots that were never set stay null, and nothing here closes gaps between filled
	 * ones.
	 */
	private String receiver1;
	private String receiver2;
	private String receiver3;
	private String receiver4;
	private int smtpUpload;

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSmtpServer() {
		return smtpServer;
	}

	public void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public int getSsl() {
		return ssl;
	}

	public void setSsl(int ssl) {
		this.ssl = ssl;
	}

	public String getSmtpUser() {
		return smtpUser;
	}

	public void setSmtpUser(String smtpUser) {
		this.smtpUser = smtpUser;
	}

	public String getSmtpPasswd() {
		return smtpPasswd;
	}

	public void setSmtpPasswd(String smtpPasswd) {
		this.smtpPasswd = smtpPasswd;
	}

	public String getReceiver1() {
		return receiver1;
	}

	public void setReceiver1(String receiver1) {
		this.receiver1 = receiver1;
	}

	public String getReceiver2() {
		return receiver2;
	}

	public void setReceiver2(String receiver2) {
		this.receiver2 = receiver2;
	}

	public String getReceiver3() {
		return receiver3;
	}

	public void setReceiver3(String receiver3) {
		this.receiver3 = receiver3;
	}

	public String getReceiver4() {
		return receiver4;
	}

	public void setReceiver4(String receiver4) {
		this.receiver4 = receiver4;
	}

	public void setSmtpUpload(int smtpUpload) {
		this.smtpUpload = smtpUpload;
	}
}
