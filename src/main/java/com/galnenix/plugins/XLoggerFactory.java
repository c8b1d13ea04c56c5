package com.galnenix.plugins;

/**
 * Hands out one XLogger per class, tagged with the class's simple name.
 */
public class XLoggerFactory {
	public static XLogger getXLogger(Class<?> cls) {
		return new XLogger(cls.getSimpleName());
	}
}
