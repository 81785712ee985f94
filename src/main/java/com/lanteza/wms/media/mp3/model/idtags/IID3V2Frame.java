package com.lanteza.wms.media.mp3.model.idtags;

public interface IID3V2Frame
{
	public int serialize(byte[] buffer, int offset);

	public int getSize();

	public String getMapIdStr();
}
