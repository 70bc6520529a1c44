/*
 * Declares a service contract of five operations, each taking one JSONObject and returning a
 * JSONObject.
 */
package com.ibm.norbevia.aurora.api.waypoint;

import com.ibm.json.java.JSONObject;

public interface IWaypointService {
	JSONObject saveWaypoint(JSONObject query);
	JSONObject fetchWaypointTrail(JSONObject query);
	JSONObject searchWaypoints(JSONObject query);
	
	JSONObject updateWaypoint(JSONObject query);
	
	JSONObject importWaypointTrail(JSONObject params);
}
