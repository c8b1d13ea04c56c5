/* Stand-in for the Facebook SDK 3 GraphObject: a Graph answer's JSON object. */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();
}
