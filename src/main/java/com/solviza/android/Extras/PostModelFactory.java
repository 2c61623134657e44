/*
 * Wraps the PostModel JSON constructor as a static factory method.
 */
package com.solviza.android.Extras;

import org.json.JSONObject;

public class PostModelFactory {
	public static PostModel fromJSON(JSONObject obj) {
        return new PostModel(obj);
	}
}
