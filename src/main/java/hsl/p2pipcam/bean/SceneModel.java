/*
 * Serializable record of a scene: name and alias, a number, scene_type and type, plus sit, bound,
 * tag and used values. Accessors only store and return fields.
 */
package hsl.p2pipcam.bean;

import java.io.Serializable;

public class SceneModel implements Serializable {
	/**
	 * With the UID fixed at 1, instances serialized before a field change still deserialize, and
	 * fields added since read as 0 or null.
	 */
	private static final long serialVersionUID = 1L;
	private String name;
	private String alias;
	private int number;
	private int scene_type;
	private int type;
	private int sit;
	private int bound;
	private int tag;
	private int used;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public int getScene_type() {
		return scene_type;
	}

	public void setScene_type(int scene_type) {
		this.scene_type = scene_type;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSit() {
		return sit;
	}

	public void setSit(int sit) {
		this.sit = sit;
	}

	public int getBound() {
		return bound;
	}

	public void setBound(int bound) {
		this.bound = bound;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public void setUsed(int used) {
		this.used = used;
	}
}
