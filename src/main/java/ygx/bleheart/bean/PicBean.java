/*
 * Holds an image record: an int id that is -1 until set, a source string that starts empty, and a
 * Bitmap that stays null unless given through the constructor or setPic.
 */
package ygx.bleheart.bean;

import android.graphics.Bitmap;

public class PicBean {
	private int id = -1;
	private String src = "";
	private Bitmap pic;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public PicBean() {
	}

	public PicBean(int id, String src, Bitmap pic) {
		this.id = id;
		this.pic = pic;
		this.src = src;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public Bitmap getPic() {
		return pic;
	}

	public void setPic(Bitmap pic) {
		this.pic = pic;
	}
}
