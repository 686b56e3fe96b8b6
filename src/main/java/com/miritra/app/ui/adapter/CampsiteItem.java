package com.miritra.app.ui.adapter;

/**
 * One campsite tag: its id, its name and the full URL of its picture.
 */
public class CampsiteItem {
	private String id;
	private String name;
	private String rsImage;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRsImage() {
		return rsImage;
	}

	public void setRsImage(String rsImage) {
		this.rsImage = rsImage;
	}
}
