/*
 * Holds one playlist entry: a name plus start, length and index values set at construction, of
 * which only index can change later, and renders them as text.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class PlaylistItem {
	private String name = null;
	private int start = 0;
	private int length = 0;
	private int index = 0;

	public PlaylistItem(String name, int start, int length, int index) {
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Lets the entry's index be changed without building a new item.
	 */
	public void setIndex(int val) {
		index = val;
	}

	@Override
	public String toString() {
		// Appends index, name, start and length in that order, each after a label produced by the
		// Base64 and FileChunk helpers.
		StringBuffer msg = new StringBuffer();
		msg.append(Base64.getChars("", 51));
		msg.append(Base64.getChars("", 4) + index + "");
		msg.append(Base64.getChars("", 5) + name + Base64.getChars("", 55));
		msg.append(Base64.getChars("", 10) + start + "");
		msg.append(FileChunk.toString(77, "") + length + "");
		msg.append("");
		return msg.toString();
	}
}
