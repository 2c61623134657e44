/*
 * Holds one notification record: its id, title, detail, image URL, linked post and promotion ids,
 * and optional click-through, tracking-image and ad-unit strings. It can be built from explicit
 * values, left empty, or read from a JSONObject, where an absent or JSON-null key becomes -1 for
 * ids and null for strings. equals and hashCode use only six of the nine fields.
 */
package com.solviza.android.Extras;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationModel {

	/**
	 * Leaves ClickthruUrl, TrackingImageUrl and AdUnitID null.
	 */
	public NotificationModel(long notificationId, String title, String detail,
			String imageUrl, long postId, long promotionId) {
		super();
		NotificationId = notificationId;
		Title = title;
		Detail = detail;
		ImageUrl = imageUrl;
		PostId = postId;
		PromotionId = promotionId;
	}

	/**
	 * Leaves the ids at 0 rather than the -1 that the JSON constructor uses for absent values, and
	 * leaves all strings null.
	 */
	public NotificationModel(){
		
	}
	
	/**
	 * Each field is read from the key of the same name except AdUnitID, which comes from the key
	 * "AdUnitId". The has plus isNull guard turns both a missing key and an explicit JSON null
	 * into the default.
	 */
	public NotificationModel(JSONObject json){
		// Keys are read in a fixed order inside one try. If a value cannot be converted, for
		// example a non-numeric PostId, the exception is printed and the later fields keep their
		// Java defaults, so PromotionId would be 0 rather than -1 while NotificationId keeps its
		// parsed value.
		try {
			//NotificationId
			NotificationId = json.has("NotificationId") && !json.isNull("NotificationId") ? json.getLong("NotificationId") : -1;
			
			//PostId
			PostId = json.has("PostId") && !json.isNull("PostId") ? json.getLong("PostId") : -1;
			
			//PromotionId
			PromotionId = json.has("PromotionId") && !json.isNull("PromotionId") ? json.getLong("PromotionId") : -1;
			
			//Title
			Title =json.has("Title") && !json.isNull("Title") ? json.getString("Title") : null;
			
			//Detail
			Detail = json.has("Detail") && !json.isNull("Detail") ? json.getString("Detail") : null;
			
			//ImageUrl
			ImageUrl = json.has("ImageUrl") && !json.isNull("ImageUrl") ? json.getString("ImageUrl") : null;
			
			//ClickthruUrl
			ClickthruUrl = json.has("ClickthruUrl") && !json.isNull("ClickthruUrl") ? json.getString("ClickthruUrl") : null;
			
			//TrackingImageUrl
			TrackingImageUrl = json.has("TrackingImageUrl") && !json.isNull("TrackingImageUrl") ? json.getString("TrackingImageUrl") : null;
			
			//AdUnitID
			AdUnitID = json.has("AdUnitId") && !json.isNull("AdUnitId") ? json.getString("AdUnitId") : null;			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Combines the same six fields that equals checks, using the 31 multiplier. Each long is
	 * folded to an int by xoring its high and low 32 bits, so a NotificationId of 5 contributes
	 * (int)(5 ^ 0) = 5.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((Detail == null) ? 0 : Detail.hashCode());
		result = prime * result
				+ ((ImageUrl == null) ? 0 : ImageUrl.hashCode());
		result = prime * result
				+ (int) (NotificationId ^ (NotificationId >>> 32));
		result = prime * result + (int) (PostId ^ (PostId >>> 32));
		result = prime * result + (int) (PromotionId ^ (PromotionId >>> 32));
		result = prime * result + ((Title == null) ? 0 : Title.hashCode());
		return result;
	}

	/**
	 * ClickthruUrl, TrackingImageUrl and AdUnitID are not compared, so two notifications that
	 * differ only there are equal. The getClass test means an instance of a subclass never equals
	 * a plain NotificationModel.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NotificationModel other = (NotificationModel) obj;
		if (Detail == null) {
			if (other.Detail != null)
				return false;
		} else if (!Detail.equals(other.Detail))
			return false;
		if (ImageUrl == null) {
			if (other.ImageUrl != null)
				return false;
		} else if (!ImageUrl.equals(other.ImageUrl))
			return false;
		if (NotificationId != other.NotificationId)
			return false;
		if (PostId != other.PostId)
			return false;
		if (PromotionId != other.PromotionId)
			return false;
		if (Title == null) {
			if (other.Title != null)
				return false;
		} else if (!Title.equals(other.Title))
			return false;
		return true;
	}

	public long getNotificationId() {
		return NotificationId;
	}

	public void setNotificationId(long notificationId) {
		NotificationId = notificationId;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getDetail() {
		return Detail;
	}

	public void setDetail(String detail) {
		Detail = detail;
	}

	public String getImageUrl() {
		return ImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		ImageUrl = imageUrl;
	}

	public long getPostId() {
		return PostId;
	}

	public void setPostId(long postId) {
		PostId = postId;
	}

	public long getPromotionId() {
		return PromotionId;
	}

	public void setPromotionId(long promotionId) {
		PromotionId = promotionId;
	}

	public String getClickthruUrl() {
		return ClickthruUrl;
	}

	public void setClickthruUrl(String clickthruUrl) {
		ClickthruUrl = clickthruUrl;
	}

	public String getTrackingImageUrl() {
		return TrackingImageUrl;
	}

	public void setTrackingImageUrl(String trackingImageUrl) {
		TrackingImageUrl = trackingImageUrl;
	}

	public String getAdUnitID() {
		return AdUnitID;
	}

	public void setAdUnitID(String adUnitID) {
		AdUnitID = adUnitID;
	}

	private long NotificationId;
	private String Title;
	private String Detail;
	private String ImageUrl;
	private long PostId;
	private long PromotionId;
	private String ClickthruUrl;
	private String TrackingImageUrl;
	private String AdUnitID;
	
}
