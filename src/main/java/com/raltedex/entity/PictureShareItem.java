/*
 * Read-only share parsed from one JSON object of a server reply. Missing fields become 0 or the
 * empty string, and width and height carry the picture's aspect ratio.
 */
package com.raltedex.entity;

import org.json.JSONObject;

public class PictureShareItem {
	private int share_id, width, height;
	private String content, image;

	public PictureShareItem(JSONObject json) {
		share_id = json.optInt("share_id");
		width = json.optInt("width");
		height = json.optInt("height");
		content = json.optString("content");
		image = json.optString("image");
	}

	public int getShare_id() {
		return share_id;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getContent() {
		return content;
	}

	public String getImage() {
		return image;
	}
}
