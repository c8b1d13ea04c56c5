/*
 * Stand-in for Google Play services' Result (play-services-base): what a call gives back.
 */
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
