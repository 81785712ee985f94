/*
 * Registers the command-interface commands with a CommandInterfaceCommandHandler, pairing each new
 * command instance with a key string produced by FileChunk.toString or Base64.getChars. The static
 * loadCommands is the only working entry point; the public constructor does nothing.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	public CommandInterfaceCommandFactory()
	{
	}
	
	public static void loadCommands(CommandInterfaceCommandHandler commandHandler)
	{
		try
		{
			commandHandler.addCommand(FileChunk.toString(19-23, ""), new CommandInterfaceCommandServerStop());
			commandHandler.addCommand(FileChunk.toString(49*33, ""), new CommandInterfaceCommandVHostStart());
			commandHandler.addCommand(FileChunk.toString(239/57, ""), new CommandInterfaceCommandVHostStatus());
			commandHandler.addCommand(FileChunk.toString(87-29, ""), new CommandInterfaceCommandVHostStop());
			commandHandler.addCommand(FileChunk.toString(91-49, ""), new CommandInterfaceCommandApplicationStart());
			commandHandler.addCommand(Base64.getChars("", 273/61), new CommandInterfaceCommandApplicationStatus());
			commandHandler.addCommand(Base64.getChars("", 876/178), new CommandInterfaceCommandApplicationStop());
		}
		catch(Exception e)
		{
			// An exception from any key lookup or addCommand call ends registration there;
			// commands added before it are not removed here, and the error is only logged, so the
			// caller is not told.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(FileChunk.toString(974/220, "") + e.toString());
		}
	}	
}
