package com.solviza.android.Extras;

/**
 * Pairs an activity id with comment text; nothing here checks either for null or empty.
 */
public class AddCommentRequestModel {
	private String ActivityId;
	private String Comment;
	
	public AddCommentRequestModel(String activityId, String comment) {
		super();
		ActivityId = activityId;
		Comment = comment;
	}
	/**
	 * @return the activityId
	 */
	public String getActivityId() {
		return ActivityId;
	}
	/**
	 * @param activityId the activityId to set
	 */
	public void setActivityId(String activityId) {
		this.ActivityId = activityId;
	}
	/**
	 * @return the comment
	 */
	public String getComment() {
		return Comment;
	}
	/**
	 * @param comment the comment to set
	 */
	public void setComment(String comment) {
		this.Comment = comment;
	}
		
}
