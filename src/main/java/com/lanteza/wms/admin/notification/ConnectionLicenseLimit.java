/*
 * Holds the virtual host name, application name, application instance name, IP address and
 * referrer of a connection as mutable strings, each with its own getter and setter, and renders
 * them as one line through toString. All five fields start as null, and no setter checks its
 * input. Because the class is Serializable, the field values are carried with each serialized
 * copy.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
	
	/**
	 * Package-private, so code in this package can read or write these fields directly, bypassing
	 * the setters.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;

	public String getApplicationInstanceName() {
		return applicationInstanceName;
	}
	/**
	 * @param applicationInstanceName the applicationInstanceName to set
	 */
	public void setApplicationInstanceName(String applicationInstanceName) {
		this.applicationInstanceName = applicationInstanceName;
	}
	/**
	 * @return the applicationName
	 */
	public String getApplicationName() {
		return applicationName;
	}
	/**
	 * @param applicationName the applicationName to set
	 */
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	/**
	 * @return the ipAddress
	 */
	public String getIpAddress() {
		return ipAddress;
	}
	/**
	 * @param ipAddress the ipAddress to set
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	/**
	 * @return the vhostName
	 */
	public String getVhostName() {
		return vhostName;
	}
	/**
	 * @param vhostName the vhostName to set
	 */
	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}
	
	public String getReferrer()
	{
		return referrer;
	}
	
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        // This opening text comes first, before any field value.
        buf.append(Base64.getChars("", 284 / 57)); 
        
        // Each field follows the text returned by a FileChunk.toString or Base64.getChars call
        // with an empty string and a computed int, and a null field is appended as the word null
        // by string concatenation.
        buf.append(FileChunk.toString(27 * 9, "")+vhostName);
                       
        buf.append(FileChunk.toString(33 * 29, "")+applicationName);
        
        buf.append(FileChunk.toString(3 * 61, "")+applicationInstanceName);
        
        buf.append(Base64.getChars("", 36 + 122)+ipAddress);
        
        buf.append(Base64.getChars("", 61 * 47)+referrer);
        
        buf.append("");
        
        return buf.toString();
    }
    	

}
