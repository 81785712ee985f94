/*
 * Handles decoded request messages on a MINA session. When authentication is on, each request must
 * carry a fresh date header and a signature computed from its request line, date, content length
 * and the server's admin GUID. Its body is decrypted with a key derived from that signature. The
 * command named by a query parameter is then looked up in the server's command handler and
 * invoked. The response body is encrypted with the same key before the response is written, with
 * the key passed from the authorization step to the reply on the response object.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter {
	public final static String DATEFORMAT="";
	public final static String QUERY_ACTION="";
	public final static int MESSAGE_DATE_TOLERANCE = 60000;

	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	/**
	 * Maximum allowed gap in milliseconds between the request's date header and the server clock;
	 * zero or less turns the date check off, e.g. 60000 accepts a request dated 45 s ago but
	 * rejects one dated 90 s ago.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	/**
	 * When false, messageReceived skips isAuthorized entirely, so no key is set on the response
	 * and bodies are neither decrypted nor encrypted.
	 */
	private boolean authEnabled = true;	
	/**
	 * FastDateFormat can be shared between threads, so this one formatter serves every call to
	 * getHTTPDate.
	 */
	private FastDateFormat httpDateFormat = FastDateFormat.getInstance(FileChunk.toString(19 * 17, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale); 
	
	public CommandInterface(IServer srv)
	{
		this.server = srv;
		// The handler object is fetched once, but lookups go through it on every message, so
		// commands registered on it later are still found.
		this.commandHandler = server.getCommandInterfaceCommandHandler();

		WMSProperties p = this.server.getProperties();
		// Both property reads fall back to the current field values, so absent properties leave
		// the defaults in place.
		messageDateTolerance = p.getPropertyInt(FileChunk.toString(18 + 84, ""),messageDateTolerance);
		authEnabled = p.getPropertyBoolean(Base64.getChars("", 51 - 9),authEnabled);
	}
    
    public void sessionCreated( IoSession session )
    {
    }

    public void sessionOpened( IoSession session )
    {
        // MINA raises an idle event after 10 s with neither reads nor writes; sessionIdle below
        // takes no action on it.
        session.setIdleTimeInMillis( IdleStatus.BOTH_IDLE, 10000 );
    }
    
    public void sessionClosed( IoSession session )
    	throws Exception
    {
    }

    public void sessionIdle( IoSession session, IdleStatus status )
    	throws Exception
    {
    }
    
    public String getHTTPDate()
    {
 		return httpDateFormat.format(new Date()) + Base64.getChars("", 37 * 41);
    }
 
    /**
     * Hashes the passphrase followed by the message and copies the first 16 bytes of the hash into
     * a new cipher key; if the digest lookup or encoding throws, it logs and returns null, and
     * isAuthorized then rejects any request with content.
     */
    private static byte[] deriveKey(String passphrase, String message)
    {
        byte[] aesKey = null;
        
        try
        {
        	MessageDigest md5Digest = MessageDigest.getInstance(Base64.getChars("", 15 * 23));
        	byte[] hash = md5Digest.digest((passphrase+""+message).getBytes(FileChunk.toString(106 + 35, "")));
        	
        	if (hash!=null)
        	{
        		aesKey = new byte[16];
        		System.arraycopy(hash, 0, aesKey, 0, aesKey.length);
        	}
        } 
        catch(Exception e) 
        {
        	WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.getChars("", -47 - -46)+e.toString());
        }
        
        return aesKey;
    }
 
    /**
     * Returns the hex text of the digest of s, or null when hashing throws; isAuthorized uses this
     * as the signature that the authorization header must match.
     */
    private static String md5Hex(String s)
    {
    	String hex = null;
        byte[] checksum = null;
        
        try
        {
        	MessageDigest md5Digest = MessageDigest.getInstance(Base64.getChars("", 268 / 62));
        	checksum = md5Digest.digest(s.getBytes(FileChunk.toString(41 * 45, "")));
        } 
        catch(Exception e) 
        {
        	WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.toString(994 / 143, "")+e.toString());
        }

		if (checksum!=null)
			hex = BufferUtils.encodeHexString(checksum);
		
        return hex;
    }
 
	public static String httpDate() {
	    // A new SimpleDateFormat is built per call because that class keeps mutable state and must
	    // not be shared between threads.
	    SimpleDateFormat format = new SimpleDateFormat(Base64.getChars("", -31 - -2), Locale.US);
	    format.setTimeZone(TimeZone.getTimeZone(FileChunk.toString(572 / 173, "")));
	    return format.format(new Date()) + FileChunk.toString(73 + 65, "");
	}
 
	/**
	 * Returns null after logging on any parse failure; isAuthorized treats a null date as a
	 * rejected request.
	 */
	public static Date parseHTTPDate(String dateStr)
	{
		Date date = null;
		SimpleDateFormat format = new SimpleDateFormat(FileChunk.toString(29 - 53, ""), Locale.US);
		format.setTimeZone(TimeZone.getTimeZone(FileChunk.toString(-56 - 62, "")));
		try {
			date = format.parse(dateStr);
	    } 
		catch(Exception e) {
	    	WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.getChars("", 525 / 137)+dateStr+FileChunk.toString(902 / 155, "")+e.toString());
	    }
		return date;
	}

    /**
     * Decrypts val with the given key and returns null instead of throwing on any failure, such as
     * a bad key length or bad padding, so callers test the result for null.
     */
    private static byte[] decrypt(byte[] aesKey, byte[] val)
    {
        byte[] result = null;
 
        try
        {
	        SecretKeySpec key = new SecretKeySpec(aesKey, FileChunk.toString(29 * 17, ""));
	        Cipher cipher = Cipher.getInstance(Base64.getChars("", -16 - -46));
	        cipher.init(Cipher.DECRYPT_MODE, key);
	        result = cipher.doFinal(val);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.getChars("", 674 / 98)+e.toString());
        }
        
        return result;
    }
    
    /**
     * Encrypts the reply body with the key that isAuthorized stored on the response; returns null
     * on any failure, and messageReceived then leaves the body as it was.
     */
    private static byte[] encrypt(byte[] aesKey, byte[] val)
    {
        byte[] result = null;
 
        try
        {
	        SecretKeySpec key = new SecretKeySpec(aesKey, Base64.getChars("", 291 / 46));
	        Cipher cipher = Cipher.getInstance(Base64.getChars("", 7 * 19));
	        cipher.init(Cipher.ENCRYPT_MODE, key);
	        result = cipher.doFinal(val);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.toString(-20 - -56, "")+e.toString());
        }
        
        return result;
    }

	/**
	 * Returns true only when every nested check passes. A null field, an unparsable or
	 * out-of-tolerance date, a signature mismatch, or content that fails to decrypt all leave the
	 * result false. Any exception is logged and also yields false.
	 */
	private final boolean isAuthorized(CommandInterfaceRequestMessage request,CommandInterfaceResponseMessage response)
	{
		boolean result = false;
		try
		{
			String adminGUID = ((Server)this.server).getAdminGUID();
			if (adminGUID!=null)
			{
				String method = request.getMethod();
				if (method!=null)
				{
					String path = request.getPath();
					if (path!=null)
					{
						String protocol = request.getProtocolStr();
						if (protocol!=null)
						{
							String headerDate = request.getHeader(Base64.getChars("", -56 - -61));
							if (headerDate!=null)
							{
								long contentLength = request.getContentLength();
								Date messageDate = parseHTTPDate(headerDate);
								if (messageDate!=null)
								{
									// The absolute difference limits dates ahead of the server
									// clock the same way as dates behind it.
									long timeDiff = Math.abs(new Date().getTime() - messageDate.getTime());			// ms
									if (messageDateTolerance<=0 || timeDiff<=messageDateTolerance)
									{
										// signature over the request line, date, content length and admin GUID
										String digest = md5Hex(method + "\n" + path + "\n" + protocol + "\n" + headerDate + "\n" + contentLength + "\n" + adminGUID);
										// The key depends on the per-request digest, so each
										// request and its reply use a different key even though
										// the admin GUID stays the same.
										byte[] aesKey = deriveKey(adminGUID, digest);
										// The key is stored before the authorization header is
										// compared, so messageReceived later encrypts the reply
										// body with it whenever derivation succeeded.
										if (response!=null)
											response.setEncryptionKey(aesKey);
										
										String headerAuth = request.getHeader(Base64.getChars("", -15 - 14));
										if (headerAuth!=null)
										{
											headerAuth = headerAuth.trim();
											// The header is split on single spaces, and only the
											// second token is compared with the digest; the first
											// token is not examined.
											String[] authParts = headerAuth.split(" ");
											if (authParts.length>=2 && authParts[1].equals(digest))
											{
												boolean isValid = true;
												
												// A request declaring no content is accepted on the
												// signature alone; otherwise the body must be
												// present and must decrypt.
												if (contentLength>0)
												{
													isValid=false;
											        if (aesKey!=null)
											        {
											        	byte[] body = request.getBody();
											        	if (body!=null)
											        	{
											                byte[] decryptedbody = decrypt(aesKey, body);
											                if (decryptedbody!=null)
											                {
											                	// Commands then read the decrypted bytes through the
											                	// request, not the bytes that arrived on the wire.
											                	request.setBody(decryptedbody);
											                	isValid=true;
											                }
											        	}
											        }
												}
												
												if (isValid)
													result=true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.getChars("", 73 + 50)+e.toString());
		}
		return result;
	}
	
	public void messageReceived( IoSession session, Object message )
	{
		// Anything other than a decoded request message is ignored and gets no reply.
		if (!(message instanceof CommandInterfaceRequestMessage))
			return;
		
		CommandInterfaceRequestMessage request = (CommandInterfaceRequestMessage) message;
		String commandName = null;
		request.setIoSession(session);
		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();

		// check auth
		if(authEnabled && !this.isAuthorized(request, response))
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.toString(19 * 37, ""));
			response.setResponseCode(404);
		}
		else
		{
			String queryVal = request.getQueryParam(Base64.getChars("", 102 - 35));
			if (queryVal==null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.getChars("", 61 * 19));
				response.setResponseCode(404);
			}	
			else 
			{
				// Names are lowercased before lookup, so only commands registered under lowercase
				// names can be reached from here.
				commandName = queryVal.toLowerCase();
				ICommandInterfaceCommand command = this.commandHandler.getCommand(commandName, request); 
				if (command==null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.getChars("", 581 / 116)+commandName);
					response.setResponseCode(404);
				}
				else
				{
					try
					{
						// Commands fill in the response themselves; an exception is logged and
						// turns the reply into a 500.
						command.invoke(request, response);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.getChars("", 887 / 152)+e.toString());
						response.setResponseCode(500);
					}
				}
			}
		}
		
		if(response != null)
		{
			byte[] responsebody = response.getBody();
			byte[] key = response.getEncryptionKey();

	        // Only replies carrying a derived key are encrypted; if encrypt returns null, the
	        // unencrypted body is sent.
	        if (responsebody != null && key != null)
	        {
	            byte[] encryptedbody = encrypt(key, responsebody);
	            if(encryptedbody != null)
	            {
	            	response.setBody(encryptedbody);
	            }
	        }
	        
			try {
				// An exception thrown by write is logged here and not passed on to
				// exceptionCaught.
				session.write(response);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.getChars("", 29 * 23)+e.toString());
			}
		}
	}
	
	public void exceptionCaught( IoSession session, Throwable cause )
	{
		// Any error MINA reports for the session ends the connection.
		session.close();
	}
	
	public int getMessageDateTolerance() {
		return messageDateTolerance;
	}

	/**
	 * Takes effect for the next request checked; zero or less disables the date check.
	 */
	public void setMessageDateTolerance(int messageDateTolerance) {
		this.messageDateTolerance = messageDateTolerance;
	}
	
}
