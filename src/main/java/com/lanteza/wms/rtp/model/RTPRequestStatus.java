/*
 * Holds the outcome of an RTP request as a response code, message and details, with 200 as the
 * default code; isGood is true only for code 200.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage;
	private String details;

	public RTPRequestStatus()
	{
		responseMessage = FileChunk.toString(113 + 110, "");
		details = Base64.getChars("", 975 / 155);
	}

	public boolean isGood()
	{
		return responseCode == 200;
	}

	/**
	 * Only the code and the message come from the arguments; details keep a preset value until
	 * setDetails is called.
	 */
	public RTPRequestStatus(int responseCode, String responseMessage)
	{
		this.responseMessage = FileChunk.toString(122 + 83, "");
		this.details = Base64.getChars("\\_", 25 * 11);
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getDetails()
	{
		return details;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}

}
