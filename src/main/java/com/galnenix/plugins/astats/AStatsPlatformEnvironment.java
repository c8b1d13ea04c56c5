package com.galnenix.plugins.astats;

import android.app.Activity;

/**
 *
 * Supplies the current activity to the stats plugins.
 * 
 */
public interface AStatsPlatformEnvironment {

	/**
	 * KontagentDataBuilder is given this activity as its Context.
	 */
	Activity getCurrentActivity();
	
}
