/* Stand-in for the Facebook SDK 3 GraphUser: the signed-in user as the "me" request answers it. */
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	String getName();

	String getUsername();
}
