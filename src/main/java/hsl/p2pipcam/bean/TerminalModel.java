/*
 * Mutable holder for one terminal: a name, a size, a bitmap icon, an index, a showing flag, an
 * audio status code and two integer-keyed maps of arbitrary values. Both maps are created empty
 * with the object, so getData and getData1 never return null unless a setter replaced the map with
 * null.
 */
package hsl.p2pipcam.bean;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class TerminalModel {
	private String name;
	private int size;
	private Bitmap icon;
	/**
	 * The getters hand out this same map, so puts made through a returned map change this object;
	 * the setters store the given map itself, not a copy.
	 */
	private Map<Integer, Object> data = new HashMap<Integer, Object>();
	private boolean isShowing = false;
	private int audioStatus;
	private Map<Integer, Object> data1 = new HashMap<Integer, Object>();


	private int index;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public Bitmap getIcon() {
		return icon;
	}
	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
	public Map<Integer, Object> getData() {
		return data;
	}
	public void setData(Map<Integer, Object> data) {
		this.data = data;
	}
	public boolean isShowing() {
		return isShowing;
	}
	public void setShowing(boolean isShowing) {
		this.isShowing = isShowing;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	/**
	 * 获取音频播放状态
	 */
	public int getAudioStatus() {
		return audioStatus;
	}
	/**
	 * 设置音频播放状态
	 */
	public void setAudioStatus(int audioStatus) {
		this.audioStatus = audioStatus;
	}
	
	public Map<Integer, Object> getData1() {
		return data1;
	}
	public void setData1(Map<Integer, Object> data1) {
		this.data1 = data1;
	}
}
