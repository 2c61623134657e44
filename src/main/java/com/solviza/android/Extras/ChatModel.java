/*
 * Holds one chat comment's values exactly as the constructor receives them. The image URI is not a
 * constructor argument, so it is filled in later through setImageUri.
 */
package com.solviza.android.Extras;

import android.graphics.Bitmap;

/**
 * One comment in a plan's chat.
 */
public class ChatModel {
	private int ServerId;
	private int UserId;
	private String FirstName;
	private String LastName;
	private String Date;
	private String Comment;
	private String CreatedDate;
	private boolean IsImageLoaded;
	private Bitmap OwnerImage;
	private String OwnerImageUrl;
	private String ImageRelativeUrl;
	/**
	 * Stays null until setImageUri is called, because the constructor never sets it.
	 */
	private String ImageUri;

	/**
	 * The arguments are stored in the order given, with no checks, so callers must pass names,
	 * dates and URLs in the listed positions.
	 */
	public ChatModel(int serverId, int userId, String firstName, String lastName, String date, String comment,
			String createdDate, boolean isImageLoaded, Bitmap ownerImage, String ownerImageUrl,
			String imageRelativeUrl) {
		this.ServerId = serverId;
		this.UserId = userId;
		this.FirstName = firstName;
		this.LastName = lastName;
		this.Date = date;
		this.Comment = comment;
		this.CreatedDate = createdDate;
		this.IsImageLoaded = isImageLoaded;
		this.OwnerImage = ownerImage;
		this.OwnerImageUrl = ownerImageUrl;
		this.ImageRelativeUrl = imageRelativeUrl;
	}

	public String getFirstName() { return FirstName; }
	public String getComment() { return Comment; }
	public String getDate() { return Date; }
	public String getImageUri() { return ImageUri; }
	public void setImageUri(String imageUri) { this.ImageUri = imageUri; }
}
