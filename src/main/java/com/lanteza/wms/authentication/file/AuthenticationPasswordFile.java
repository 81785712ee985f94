/*
 * Serves usernames and passwords read from a plain text file, one user per line, with the password
 * after the first space or tab. After each load the file's modification time and length are
 * remembered. Every lookup first compares them with the file's current values and reloads when
 * either differs. Both lookups are synchronized, so a reload never overlaps a read.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationPasswordFile extends  AuthenticateUsernamePasswordProviderBase
{
	private long fileLastModified = -1;
	private long fileLength = -1;
	private File file = null;
	private Map<String, String> passwords = new HashMap<String, String>();
	
	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
		loadPasswords();
	}
	
	private final void loadPasswords()
	{
		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).debug(FileChunk.toString(3339, "") + file.getAbsolutePath());
		// Clearing first lets users removed from the file disappear on reload; a read error
		// partway through keeps only the entries read before it.
		passwords.clear();
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line = "", user=null, pass=null;
			
			while ((line = reader.readLine()) != null)
			{
				user = null;
				pass=null;
				line = line.trim();
				if (line.startsWith("") || line.length() == 0)
					continue;
				
				// user and password are separated by the first space or tab
				int sp = line.indexOf(" ");
				if (sp < 0)
					sp = line.indexOf("\t");
				if (sp >= 0)
				{
					user = line.substring(0, sp).trim();
					// For "admin  s3cret" the split is at index 5, giving user "admin" and, after
					// the trim, password "s3cret".
					pass = line.substring(sp + 1).trim();
				}
				else
				{
					// A line with no separator registers the user with a null password, so
					// userExists is true while getPassword returns null.
					user = line.trim();
					pass = null;
				}
				
				passwords.put(user, pass);
			}
			reader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(FileChunk.toString(329, "") + e.toString());
		}
		
		// Recorded even after a failed read, so an unreadable file is not tried again until its
		// time or size changes.
		fileLastModified = file.lastModified();
		fileLength = file.length();
	}
	
	private final void reloadIfModified()
	{
        long flm = file.lastModified();
        long fl = file.length();
        // Checking the length as well as the time catches a rewrite that keeps the same timestamp.
        if (fileLastModified != flm || fileLength != fl)
			loadPasswords();
	}
	
	public synchronized boolean userExists(String username)
	{
		reloadIfModified();
		return passwords.containsKey(username);
	}
	
	public synchronized String getPassword(String username)
	{
		reloadIfModified();
		return passwords.get(username);
	}
}
