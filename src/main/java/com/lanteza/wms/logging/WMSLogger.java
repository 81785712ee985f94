/*
 * Wraps log4j's Logger so that every log call also publishes per-event context into the calling
 * thread's MDC. Each call passes the level check, then recordLoggingValues fills MDC keys. It then
 * notifies Server.logNotifier, writes the message through the wrapped parent logger or through
 * log4j itself, and finally clearLoggingValues removes those keys. The many
 * info/error/fatal/debug/warn overloads all funnel into the seven-argument log method. They fill
 * in a default category, an empty subcategory and a status code: 500 for ERROR and FATAL, 200
 * otherwise.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	/**
	 * Shared factory, passed to log4j so that loggers it creates for new names are WMSLogger
	 * instances.
	 */
	static private WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();
	/**
	 * When set, level checks and output go to this logger instead of to this object's own log4j
	 * state.
	 */
	private org.apache.log4j.Logger parentLogger = null;

	public static WMSLogger getLogger(String name)
	{
		WMSLogger retval = null;
		// log4j returns the logger already registered under this name, or asks loggerFactory to
		// make one. A logger registered earlier through another factory comes back as a plain
		// Logger and is wrapped below.
		Logger logger = Logger.getLogger(name, loggerFactory);
		if (logger instanceof WMSLogger)
		{
			retval = (WMSLogger) logger;
		}
		else
		{
			// The factory's cache keeps the first wrapper made for a name, so repeated calls with
			// the same name return one object.
			retval = loggerFactory.forceNewLoggerInstance(name, logger);
		}
		return retval;
	}

	public WMSLogger(String name, org.apache.log4j.Logger parentLogger)
	{
		// The wrapper's own name gets a fixed prefix, while output and levels come from
		// parentLogger.
		super(FileChunk.toString(47*57, "") + name);
		this.parentLogger = parentLogger;
	}
	
	public WMSLogger(String name)
	{
		super(name);
	}
	
	private final int getStatusCode(Level level)
	{
		// Maps a level to an HTTP-like status: FATAL or ERROR gives 500, so a WARN or INFO call
		// gets 200.
		return (level == Level.FATAL || level == Level.ERROR)?500:200;
	}
	
	
	private final void recordLoggingValues(Level level, String message, IMediaStream stream, String category, String subCategory, int statusCode, String statusDesc)
	{
		try
		{

			// One timestamp feeds all three formatted date and time values, so they describe the
			// same instant.
			Date dt = new Date();
			
			FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.getChars("",57*11), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat timeFormat = FastDateFormat.getInstance(Base64.getChars("",-17-(-16)), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat secDateFormat = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(5*61+2*61, ""), dateFormat.format(dt));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(51+118, ""), timeFormat.format(dt));
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars("",57*19), secDateFormat.format(dt));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(116-44, ""), level.toString());
			// Boxed because MDC stores objects.
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-56-57, ""), new Integer(statusCode));
			// Null arguments are not written, so those keys keep whatever the thread's MDC already
			// held.
			if (message != null)
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(49-(-47), ""), message);
			if (category != null)
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(15-42, ""), category);
			if (subCategory != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("",177/45), subCategory);
			if (statusDesc != null)
			{
				// The description is stored under two separate keys.
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("",30+93), statusDesc);
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(112-78, ""), statusDesc);
			}
			
			// Cleared before the thread-specific updates below, which may set it again.
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(73+65, ""));
			
			Thread t = Thread.currentThread();
			// Worker threads refresh their own values from the category and stream; any other
			// thread only asks the server to update its duration value.
			if (t instanceof VHostWorkerThread)
			{
				((VHostWorkerThread)t).updateLoggingValues(category, stream);
			}
			else
			{
				Server.getInstance().updateLoggingDuration();
			}

			
			// Stream-level values are added only when a stream is supplied, and a duration update
			// happens only for one particular category.
			if (stream != null)
			{
				stream.updateLoggingValues();
				if (category.equals(Base64.getChars("",-64-50)))
				{
					stream.updateLoggingDuration();
				}
			}
			
			// If the thread and stream updates left this key unset, the server supplies its
			// duration as a fallback.
			if (WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(-33-15, "")) == null)
				Server.getInstance().updateLoggingDuration();
		}
		catch(Exception e)
		{
			// Failures are printed rather than thrown, so the caller still writes the message with
			// whatever values were set.
			System.out.println(FileChunk.toString(111+60, "")+e.toString());
			e.printStackTrace();
		}
		
	}

	/**
	 * Undoes the per-event MDC state after the message is written. Stream values go first, then a
	 * fixed set of keys is removed; the remaining arguments do not affect what is cleared.
	 */
	private final void clearLoggingValues(Level level, String message, IMediaStream stream, String category, String subCategory, int statusCode, String statusDesc)
	{
		try
		{
			if (stream != null)
			{
				stream.clearLoggingValues();
			}
			
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("",-21-12));
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("",33*29));
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("",5*9));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-49-(-63), ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(10+106, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(229/54, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("",17-1));
		}
		catch(Exception e)
		{
			// As when recording, a failure here is reported on standard output and never reaches
			// the caller.
			System.out.println(FileChunk.toString(57*37, "")+e.toString());
			e.printStackTrace();
		}
		
	}

	public boolean isWarnEnabled()
	{
		return isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled()
	{
		return isEnabledFor(Level.ERROR);
	}

	public boolean isTraceEnabled()
	{
		return isEnabledFor(Level.TRACE);
	}

	public boolean isDebugEnabled()
	{
		return isEnabledFor(Level.DEBUG);
	}
	
	public boolean isInfoEnabled()
	{
		return isEnabledFor(Level.INFO);
	}
	
	/**
	 * A wrapper answers with its parent's configured level, so level changes on the wrapped logger
	 * take effect here too.
	 */
	@Override
	public boolean isEnabledFor(Priority logLevel)
	{
		boolean retval = false;
		if (parentLogger != null)
			retval = parentLogger.isEnabledFor(logLevel);
		else
			retval = super.isEnabledFor(logLevel);
		
		return  retval;
	}

	public void log(Level level, String message, IMediaStream stream, String category, String subCategory, int statusCode, String statusDesc)
	{
		// Disabled levels return before any MDC work or notifier call happens.
		if (!isEnabledFor(level))
			return;

		// Values are placed in the MDC before the notifier and the write, so both can read them
		// for this event.
		recordLoggingValues(level, message, stream, category, subCategory, statusCode, statusDesc);
		
		if (Server.logNotifier != null)
		{
			Server.logNotifier.onLog(level, message, stream, category, subCategory, statusCode, statusDesc);
		}
		
		// The write happens while the MDC still holds this event's values, so appenders formatting
		// it can include them.
		if (parentLogger != null)
			parentLogger.log(level, message);
		else
			super.log(level, message);
		
		// Runs after the write so that values from this event do not carry into the thread's next
		// log call.
		clearLoggingValues(level, message, stream, category, subCategory, statusCode, statusDesc);

	}
	
	public void log(Level level, String message, IMediaStream stream, String category, String subCategory)
	{
		// The status code is derived from the level, and no description is given.
		log(level, message, stream, category, subCategory, getStatusCode(level), null);
	}

	public void log(Level level, String message, String category, String subCategory)
	{
		log(level, message, null, category, subCategory, getStatusCode(level), null);
	}

	public void log(Level level, String message)
	{
		// Uses a fixed default category and an empty subcategory.
		log(level, message, null, Base64.getChars("",61*21), "", getStatusCode(level), null);
	}

	public void log(Level level, String message, IMediaStream stream)
	{
		log(level, message, stream, Base64.getChars("",51*47), "", getStatusCode(level), null);
	}

	public void info(String message)
	{
		// Fixes the status at 200 rather than deriving it from the level.
		log(Level.INFO, message, null, FileChunk.toString(1587/251, ""), "", 200, null);
	}

	public void info(String message, IMediaStream stream)
	{
		log(Level.INFO, message, stream, Base64.getChars("",765/122), "", 200, null);
	}

	public void info(String message, String category, String subCategory)
	{
		log(Level.INFO, message, null, category, subCategory, 200, null);
	}
	
	public void info(String message, String category, String subCategory, int statusCode, String statusDesc)
	{
		log(Level.INFO, message, null, category, subCategory, statusCode, statusDesc);
	}
	
	public void info(String message,IMediaStream stream, String category, String subCategory, int statusCode, String statusDesc)
	{
		log(Level.INFO, message, stream, category, subCategory, statusCode, statusDesc);
	}

	public void error(String message)
	{
		// Fixes the status at 500.
		log(Level.ERROR, message, null, FileChunk.toString(28-(-13), ""), "", 500, null);
	}

	public void error(String message, IMediaStream stream)
	{
		log(Level.ERROR, message, stream, Base64.getChars("",121-59), "", 500, null);
	}

	public void error(String message, String category, String subCategory)
	{
		log(Level.ERROR, message, null, category, subCategory, 500, null);
	}
	
	public void error(String message, String category, String subCategory, int statusCode, String statusDesc)
	{
		log(Level.ERROR, message, null, category, subCategory, statusCode, statusDesc);
	}
	
	public void error(String message, IMediaStream stream, String category, String subCategory, int statusCode, String statusDesc)
	{
		log(Level.ERROR, message, stream, category, subCategory, statusCode, statusDesc);
	}
	
	public void fatal(String message)
	{
		// Like error, a FATAL message without an explicit status is reported as 500.
		log(Level.FATAL, message, null, Base64.getChars("",67-48), "", 500, null);
	}
	
	public void fatal(String message, IMediaStream stream)
	{
		log(Level.FATAL, message, stream, Base64.getChars("",1055/230), "", 500, null);
	}

	public void fatal(String message, String category, String subCategory)
	{
		log(Level.FATAL, message, null, category, subCategory, 500, null);
	}
	
	public void fatal(String message, String category, String subCategory, int statusCode, String statusDesc)
	{
		log(Level.FATAL, message, null, category, subCategory, statusCode, statusDesc);
	}
	
	public void fatal(String message, IMediaStream stream, String category, String subCategory, int statusCode, String statusDesc)
	{
		log(Level.FATAL, message, stream, category, subCategory, statusCode, statusDesc);
	}
	
	public void debug(String message)
	{
		// Debug and warn overloads without an explicit status report 200.
		log(Level.DEBUG, message, null, Base64.getChars("",-28-39), "", 200, null);
	}
	
	public void debug(String message, IMediaStream stream)
	{
		log(Level.DEBUG, message, stream, FileChunk.toString(18-63, ""), "", 200, null);
	}

	public void debug(String message, String category, String subCategory)
	{
		log(Level.DEBUG, message, null, category, subCategory, 200, null);
	}
	
	public void debug(String message, String category, String subCategory, int statusCode, String statusDesc)
	{
		log(Level.DEBUG, message, null, category, subCategory, statusCode, statusDesc);
	}
	
	public void debug(String message, IMediaStream stream, String category, String subCategory, int statusCode, String statusDesc)
	{
		log(Level.DEBUG, message, stream, category, subCategory, statusCode, statusDesc);
	}

	public void warn(String message)
	{
		log(Level.WARN, message, null, Base64.getChars("",112+85), "", 200, null);
	}

	public void warn(String message, IMediaStream stream)
	{
		log(Level.WARN, message, stream, Base64.getChars("",51*49), "", 200, null);
	}
	
	public void warn(String message, String category, String subCategory)
	{
		log(Level.WARN, message, null, category, subCategory, 200, null);
	}
	
	public void warn(String message, String category, String subCategory, int statusCode, String statusDesc)
	{
		log(Level.WARN, message, null, category, subCategory, statusCode, statusDesc);
	}
	
	public void warn(String message, IMediaStream stream, String category, String subCategory, int statusCode, String statusDesc)
	{
		log(Level.WARN, message, stream, category, subCategory, statusCode, statusDesc);
	}

}
