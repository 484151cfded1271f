/*
 * Serializable record holding sit, code, key and type numbers, an alias, an alarm bound, a linked
 * channel and a ptz value. Setters store values as given.
 */
package hsl.p2pipcam.bean;

import java.io.Serializable;

public class SitModel implements Serializable {
	/**
	 * The UID is fixed, so serialized copies stay readable across field changes, and new fields
	 * read as defaults.
	 */
	private static final long serialVersionUID = 1L;
	private int sit;
	private int code;
	private int key;
	private int type;
	private String alias;
	private int alarm_bound;
	private int link_channel;
	private int ptz;

	public int getSit() {
		return sit;
	}

	public void setSit(int sit) {
		this.sit = sit;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public int getAlarm_bound() {
		return alarm_bound;
	}

	public void setAlarm_bound(int alarm_bound) {
		this.alarm_bound = alarm_bound;
	}

	public void setLink_channel(int link_channel) {
		this.link_channel = link_channel;
	}

	public void setPtz(int ptz) {
		this.ptz = ptz;
	}
}
