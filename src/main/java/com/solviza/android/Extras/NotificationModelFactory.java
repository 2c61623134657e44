/*
 * Builds a NotificationModel from JSON by delegating to its JSON constructor.
 */
package com.solviza.android.Extras;

import org.json.JSONObject;

public class NotificationModelFactory {
	public static NotificationModel fromJSON(JSONObject json){
		return new NotificationModel(json);
	}
}
