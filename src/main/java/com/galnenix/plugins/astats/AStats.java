/*
 * Holds a static debug flag set by init, and passes log messages through at debug level whatever
 * that flag says.
 */
package com.galnenix.plugins.astats;

import com.galnenix.plugins.XLogger;
import com.galnenix.plugins.XLoggerFactory;

public class AStats
{
	private static final XLogger log = XLoggerFactory.getXLogger(AStats.class);
	
	private static boolean debug = false;
	
	public static void init( boolean aDebug )
	{
		debug = aDebug;
	}
	
	public static void log( final String aString )
	{
		log.debug( aString );
	}
	
	public static boolean isDebug()
	{
		return debug;
	}
}
