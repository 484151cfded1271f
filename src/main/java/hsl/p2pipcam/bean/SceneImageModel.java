/*
 * Serializable holder that pairs a scene picture's name with an integer scene type; both fields
 * stay null and 0 until their setters are called.
 */
package hsl.p2pipcam.bean;

import java.io.Serializable;

public class SceneImageModel implements Serializable{
	private static final long serialVersionUID = 1L;
	private String name; //场景图片名称
	private int scene_type; //场景类型

	public int getScene_type() {
		return scene_type;
	}

	public void setScene_type(int scene_type) {
		this.scene_type = scene_type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
