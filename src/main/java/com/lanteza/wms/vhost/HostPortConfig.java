/*
 * Extends MINA's socket session config to carry per-endpoint TCP options plus a listen backlog and
 * a connect timeout, and copies them onto MINA acceptor or connector configs. Both public
 * configure methods push options through applySessionConfig. It copies reuse-address, buffer
 * sizes, traffic class, keep-alive, OOB inline, linger and no-delay in that order. With debug
 * logging on, each option's current and new values are logged before it is overwritten. Errors are
 * logged and not rethrown, so if one setter throws, the options after it stay unapplied.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl

{
	/**
	 * The listen queue length handed to setBacklog; it defaults to 100.
	 */
	int acceptorBackLog = 100;
	/**
	 * Held in milliseconds; configureSocketConnector converts it to whole seconds.
	 */
	int connectionTimeout = 10000;
	
	private final void applySessionConfig(SocketSessionConfig sessionConfig)
	{
		WMSLogger debugLogger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// The logger is replaced by null when debug is off, so the string building in each debug
		// line is skipped entirely.
		debugLogger = !debugLogger.isDebugEnabled()?null:debugLogger;
		
		try
		{
			if (debugLogger != null) debugLogger.debug(Base64.getChars("",(2+115))+sessionConfig.isReuseAddress()+FileChunk.toString((54+98),"")+isReuseAddress());
			sessionConfig.setReuseAddress(isReuseAddress());
			
			if (debugLogger != null) debugLogger.debug(Base64.getChars("",(-50-36))+sessionConfig.getReceiveBufferSize()+FileChunk.toString((1324/254),"")+getReceiveBufferSize());
			sessionConfig.setReceiveBufferSize(getReceiveBufferSize());
			
			if (debugLogger != null) debugLogger.debug(FileChunk.toString((1060/250),"")+sessionConfig.getSendBufferSize()+FileChunk.toString((-51 - -22),"")+getSendBufferSize());
			sessionConfig.setSendBufferSize(getSendBufferSize());
			
			if (debugLogger != null) debugLogger.debug(FileChunk.toString((84+108),"")+sessionConfig.getTrafficClass()+FileChunk.toString((1049/157),"")+getTrafficClass());
			sessionConfig.setTrafficClass(getTrafficClass());
		
			if (debugLogger != null) debugLogger.debug(FileChunk.toString((118+49),"")+sessionConfig.isKeepAlive()+Base64.getChars("",(1048/209))+isKeepAlive());
			sessionConfig.setKeepAlive(isKeepAlive());
			
			if (debugLogger != null) debugLogger.debug(Base64.getChars("",(126+3))+sessionConfig.isOobInline()+Base64.getChars("",(77-43))+isOobInline());
			sessionConfig.setOobInline(isOobInline());
			
			if (debugLogger != null) debugLogger.debug(Base64.getChars("",(42 - -4))+sessionConfig.getSoLinger()+FileChunk.toString((575/158),"")+getSoLinger());
			sessionConfig.setSoLinger(getSoLinger());
			
			if (debugLogger != null) debugLogger.debug(FileChunk.toString((102+10),"")+sessionConfig.isTcpNoDelay()+Base64.getChars("",(60+54))+isTcpNoDelay());
			sessionConfig.setTcpNoDelay(isTcpNoDelay());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.toString((967/189),"")+e.toString());
		}

	}

	
	public void configureSocketConnector(SocketConnectorConfig connectorConfig)
	{
		WMSLogger debugLogger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		debugLogger = !debugLogger.isDebugEnabled()?null:debugLogger;
		
		try
		{
			// The cast requires the connector's session config to be a socket one; otherwise the
			// ClassCastException is caught and logged, and the connect timeout is not set.
			SocketSessionConfig sessionConfig = (SocketSessionConfig)connectorConfig.getSessionConfig();
			if (sessionConfig != null)
				applySessionConfig(sessionConfig);

			// Integer division truncates to whole seconds, with a floor of 1: the default 10000
			// gives 10, 1500 gives 1, and 500 gives 0, which is raised to 1.
			int connectionTimeout = getConnectionTimeout()/1000;
			if (connectionTimeout < 1)
				connectionTimeout = 1;
			if (debugLogger != null) debugLogger.debug(FileChunk.toString((-62-39),"")+connectorConfig.getConnectTimeout()+FileChunk.toString((39+62),"")+connectionTimeout);
			connectorConfig.setConnectTimeout(connectionTimeout);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.toString((65-58),"")+e.toString());
		}
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig acceptorConfig)
	{
		WMSLogger debugLogger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		debugLogger = !debugLogger.isDebugEnabled()?null:debugLogger;
	
		try
		{
			if (debugLogger != null) debugLogger.debug(FileChunk.toString((408/92),"")+acceptorConfig.isReuseAddress()+Base64.getChars("",(45*7))+isReuseAddress());
			// Reuse-address is set on the acceptor itself here, and again on its session config by
			// applySessionConfig.
			acceptorConfig.setReuseAddress(isReuseAddress());
			// The backlog is set before the session options are applied, so it takes effect even
			// when the acceptor has no session config.
			acceptorConfig.setBacklog(getAcceptorBackLog());
	
			SocketSessionConfig sessionConfig = (SocketSessionConfig)acceptorConfig.getSessionConfig();
			if (sessionConfig != null)
				applySessionConfig(sessionConfig);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.toString((5*57),"")+e.toString());
		}
	}
	
	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}
	
	public void setAcceptorBackLog(int backLog)
	{
		this.acceptorBackLog = backLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

}
