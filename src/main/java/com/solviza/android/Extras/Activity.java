/*
 * Holds an activity record: its kind, a value of type T, a list of image URLs and a badge count.
 * It is built either from explicit arguments or from a JSON object. The JSON constructor turns the
 * numeric "ActivityType" into an enum constant through ActivityType.fromInt and copies
 * "BadgeCount" and the "ImageUrls" array. It then decides how to parse "Value" by checking the
 * type of a throwaway instance of the class named by valueClassName. equals and hashCode both use
 * the same four fields, so activities with equal parts match in hash-based collections.
 */
package com.solviza.android.Extras;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity<T>
{
	public enum ActivityType
	{
    	UserPost(0),
    	VendorPost(1),
    	VendorPromotion(2);
    	
    	private final int Id;
    	
    	ActivityType(int id)
    	{
    		Id = id;
    	}
    	
    	int id() { return Id; }
    	
    	/**
    	 * Filled once by the static block below from values(), so every constant is reachable by
    	 * its id. Two constants sharing an id would leave only the last one in the map.
    	 */
    	private static final Map<Integer, ActivityType> intToActivityTypeMap = new HashMap<Integer, ActivityType>();
        static
        {
        	ActivityType[] types = ActivityType.values();
        	for(ActivityType type : types)
        		intToActivityTypeMap.put(type.id(), type);
        }
        
        /**
         * Unknown ids fall back to UserPost instead of returning null. For example, fromInt(1)
         * gives VendorPost, while fromInt(7) gives UserPost, the same result as fromInt(0).
         */
        public static ActivityType fromInt(int id) 
        {
        	ActivityType type = intToActivityTypeMap.get(id);
        	if(type == null)
        		type = UserPost;
        	
            return type;
        }
	}

	private ActivityType Type;
	private T Value;
	private List<String> ImageUrls;
	private int BadgeCount;
	
	public Activity(ActivityType type, T value, List<String> imageUrls, int badgeCount)
	{
		Type = type;
		Value = value;
		ImageUrls = imageUrls;
		BadgeCount = badgeCount;
	}
	
	@SuppressWarnings("unchecked")
	public Activity(String valueClassName, JSONObject json)
	{
		try
    	{	        			
    		// A missing "ActivityType" key gives UserPost, and a missing "BadgeCount" gives 0. A
    		// JSONException from any step jumps to the outer catch. Fields assigned before the
    		// failure keep their values, and the rest stay at their defaults.
    		Type = (json.has("ActivityType"))? ActivityType.fromInt(json.getInt("ActivityType")) : ActivityType.UserPost;
    		BadgeCount = (json.has("BadgeCount"))? json.getInt("BadgeCount") : 0;
    		
    		// When the key is absent or holds JSON null, ImageUrls stays null, not an empty list.
    		if(json.has("ImageUrls") && !json.isNull("ImageUrls"))
    		{
        		JSONArray jsonUrls = json.getJSONArray("ImageUrls");
        		ImageUrls = new ArrayList<String>();
        		for(int i = 0; i < jsonUrls.length(); i++)
        			ImageUrls.add(jsonUrls.getString(i));
    		}
    		
    		if(json.has("Value") && !json.isNull("Value"))
    		{    			
	    		// probe serves only for the instanceof checks below. If the class cannot be loaded
	    		// or created, probe stays null and Value is left null.
	    		Object probe = null;
			    
			    try 
				{
					// valueClassName must name a class with an accessible no-argument constructor,
					// otherwise the failure is only printed and probe stays null.
					Class<?> valueClass = Class.forName(valueClassName);
					probe = valueClass.newInstance();
				}
				catch (ClassNotFoundException e) { e.printStackTrace(); }
				catch (InstantiationException e) { e.printStackTrace(); }
				catch (IllegalAccessException e) { e.printStackTrace(); }
			    
			    // Value is set only when probe is a PostModel or a NotificationModel. Any other
			    // class leaves Value null. The unchecked cast assumes that T matches what the
			    // chosen factory returns.
			    if(probe instanceof PostModel)
	    			Value = (T) PostModelFactory.fromJSON(json.getJSONObject("Value"));
	    		else if(probe instanceof NotificationModel)
	    			Value = (T) NotificationModelFactory.fromJSON(json.getJSONObject("Value"));
    		}
    	}
    	catch (JSONException e) { e.printStackTrace(); }
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + BadgeCount;
		result = prime * result + ((ImageUrls == null) ? 0 : ImageUrls.hashCode());
		result = prime * result + ((Type == null) ? 0 : Type.hashCode());
		result = prime * result + ((Value != null) ? Value.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		Activity<?> other = (Activity<?>) obj;
		
		if (BadgeCount != other.BadgeCount)
			return false;
		
		if (ImageUrls == null)
		{
			if (other.ImageUrls != null)
				return false;
		}
		else if (!ImageUrls.equals(other.ImageUrls))
			return false;

		// Reference comparison is enough here because enum constants are singletons.
		if (Type != other.Type)
			return false;
		
		if (Value == null)
		{
			if (other.Value != null)
				return false;
		}
		else if (!Value.equals(other.Value))
			return false;
		
		return true;
	}

	//
	// Accessors
	//
	
	public ActivityType getType() {
		return Type;
	}
	
	public void setType(ActivityType type) {
		Type = type;
	}
	
	public T getValue() {
		return Value;
	}
	
	public void setValue(T value) {
		Value = value;
	}
	
	public List<String> getImageUrls() {
		return ImageUrls;
	}
	
	public void setImageUrls(List<String> imageUrls) {
		ImageUrls = imageUrls;
	}

	public int getBadgeCount()
	{
		return BadgeCount;
	}

	public void setBadgeCount(int badgeCount)
	{
		BadgeCount = badgeCount;
	}
}
