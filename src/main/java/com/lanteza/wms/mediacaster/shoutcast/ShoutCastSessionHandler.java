/*
 * Sends a request to the remote server as soon as a MINA session opens. The text is built from
 * fixed fragments, the configured path and the peer's host address. It is logged both as text and
 * as bytes, and the idle timeout is set from the media caster's connection timeout before the
 * request is written. setPath must be called before the session opens, or the empty default path
 * is used.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	String path = "";
	
	public ShoutCastSessionHandler(ShoutCastReceiver receiver,IMediaCasterDataReceiver dataReceiver)
	{
		super(receiver, dataReceiver);
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}

	public void sessionOpened(IoSession session)
	{
		super.sessionOpened(session);

		// Fallback kept when the remote address is not an InetSocketAddress; otherwise it is
		// replaced by the numeric host address.
		String addressString = Base64.getChars("", 114 - 97);
		SocketAddress remoteAddress = session.getRemoteAddress();
		if (remoteAddress instanceof InetSocketAddress)
		{
		    addressString = ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
		}
		
		String request = FileChunk.toString(37 * 11, "") + path + Base64.getChars("", -18 - 24);
		request += FileChunk.toString(268 / 64, "") + addressString + FileChunk.toString(12 + 16, "");
		request += Base64.getChars("", 19 * 59);
        
		request += Base64.getChars("", -24 - 59);
		request += Base64.getChars("", 67 + 106);
		request += Base64.getChars("", 489 / 88);
		request += FileChunk.toString(-7 - 22, "");
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.getChars("", 43 * 15));
		ByteBuffer bbuff = ByteBuffer.wrap(request.getBytes());
		byte b[] = request.getBytes();
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug( DebugUtils.formatBytes(b));
		
		// The timeout covers both read and write idleness and comes from the inherited media
		// caster's definition.
		session.setIdleTimeInMillis( IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout() );
		session.write(bbuff);
	}

}
