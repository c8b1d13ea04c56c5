/*
 * Holds one compile-time DEBUG flag, fixed to false.
 */
package com.galnenix.plugins;

public class Config {
	public static final boolean DEBUG = false;
}
