package com.miritra.app.ui.adapter;

/**
 * One camper or wood room offered for the chosen dates.
 */
public class MiriTraItem {
	private String id;
	/** 配套设施 */
	private String mate;
	/** 现价、原价（元） */
	private String newPrice;
	private String oldPrice;
	/** 可住人数 */
	private int stayNum;
	/** 可订数量 */
	private int availableCount;
	/** 图片完整地址 */
	private String img;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMate() {
		return mate;
	}

	public void setMate(String mate) {
		this.mate = mate;
	}

	public String getNewPrice() {
		return newPrice;
	}

	public void setNewPrice(String newPrice) {
		this.newPrice = newPrice;
	}

	public String getOldPrice() {
		return oldPrice;
	}

	public void setOldPrice(String oldPrice) {
		this.oldPrice = oldPrice;
	}

	public int getStayNum() {
		return stayNum;
	}

	public void setStayNum(int stayNum) {
		this.stayNum = stayNum;
	}

	public int getAvailableCount() {
		return availableCount;
	}

	public void setAvailableCount(int availableCount) {
		this.availableCount = availableCount;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}
}
