package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public byte[] getCodecConfig();

	public int getSerializeSize();

	public int serialize(byte[] buffer, int offset);

	public int deserialize(byte[] buffer, int offset, int length);
}
