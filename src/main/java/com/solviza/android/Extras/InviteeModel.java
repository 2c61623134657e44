/*
 * Holds one invitee's name, phone, email, server id and image path, four status flags, and a
 * cached Bitmap with its own load flag. The two shorter constructors both delegate to the
 * eleven-argument one, which fills unset strings with null and every flag with false. No
 * constructor sets the image fields (OwnerImage, ImageUri, IsImageLoaded), so they are filled only
 * through their setters.
 */
package com.solviza.android.Extras;

import android.graphics.Bitmap;

public class InviteeModel {
	private String FirstName;
	private String LastName;
	private String Phone;
	private String OwnerImageRelativeUrl;
	private String EmailAddress;
	private String Id;

	/**
	 * These initializers run before any constructor body, and every constructor assigns all four
	 * flags, so the false defaults are always overwritten. Nothing keeps the flags exclusive, so
	 * several may be true at once.
	 */
	private boolean GoingUsers=false;
	private boolean InvitedUsers=false;
	private boolean CheckedInUsers=false;
	private boolean NotGoingUsers=false;
	
	private Bitmap OwnerImage;
	private String ImageUri;
	
	/**
	 * Starts false and changes only through setIsImageLoaded, so a fresh instance always reports
	 * its image as not loaded.
	 */
	private boolean IsImageLoaded = false;
	
	/**
	 * showHeader is a boxed Boolean, so callers may pass null here, while the delegating
	 * constructors pass false, which autoboxes.
	 */
	public InviteeModel(String firstName,String lastName,String phone,String ownerImageRelativeUrl,String id, boolean isGoingUsers,boolean isInvitedUsers, boolean isCheckedInUsers, boolean isNotGoingUsers,Boolean showHeader,String emailAddress){
		this.FirstName = firstName;
		this.LastName = lastName;
		this.Phone = phone;
		this.OwnerImageRelativeUrl = ownerImageRelativeUrl;
		this.Id = id;
		this.GoingUsers = isGoingUsers;
		this.InvitedUsers=isInvitedUsers;
		this.CheckedInUsers=isCheckedInUsers;
		this.NotGoingUsers=isNotGoingUsers;
		this.ShowHeader=showHeader;
		this.EmailAddress=emailAddress;
	}
	
	
	public InviteeModel(String firstName,String lastName,String phone, String emailAddress){
		this(firstName, lastName,phone, null, null, false,false,false,false, false,emailAddress);
	}
	public InviteeModel(){
		this(null,null, null,null,null, false, false, false,false,false,null);
	}
	/**
	 * Boxed, so it can hold null via the main constructor or setShowHeader. Unboxing a null result
	 * of getShowHeader into a boolean throws NullPointerException.
	 */
	private Boolean ShowHeader;
	public String getFirstName() {
		return FirstName;
	}
	public void setFirstName(String firstName) {
		this.FirstName = firstName;
	}
	public String getLastName() {
		return LastName;
	}
	public void setLastName(String lastName) {
		this.LastName = lastName;
	}
	public String getPhone() {
		return Phone;
	}
	public void setPhone(String phone) {
		this.Phone = phone;
	}
	public String getOwnerImageRelativeUrl() {
		return OwnerImageRelativeUrl;
	}
	public void setOwnerImageRelativeUrl(String ownerImageRelativeUrl) {
		this.OwnerImageRelativeUrl = ownerImageRelativeUrl;
	}
	public String getId() {
		return Id;
	}
	public void setId(String id) {
		this.Id = id;
	}
	
	public boolean isGoingUsers() {
		return GoingUsers;
	}
	public void setGoingUsers(boolean goingUsers) {
		this.GoingUsers = goingUsers;
	}
	public boolean isInvitedUsers() {
		return InvitedUsers;
	}
	public void setInvitedUsers(boolean invitedUsers) {
		this.InvitedUsers = invitedUsers;
	}
	public boolean isCheckedInUsers() {
		return CheckedInUsers;
	}
	public void setCheckedInUsers(boolean checkedInUsers) {
		this.CheckedInUsers = checkedInUsers;
	}
	public boolean isNotGoingUsers() {
		return NotGoingUsers;
	}
	public void setNotGoingUsers(boolean notGoingUsers) {
		this.NotGoingUsers = notGoingUsers;
	}

	public Boolean getShowHeader() {
		return ShowHeader;
	}
	public void setShowHeader(Boolean showHeader) {
		ShowHeader = showHeader;
	}
	public String getEmailAddress() {
		return EmailAddress;
	}
	public void setEmailAddress(String emailAddress) {
		EmailAddress = emailAddress;
	}

	public boolean isImageLoaded() {
		return IsImageLoaded;
	}
	public void setIsImageLoaded(boolean isImageLoaded) {
		IsImageLoaded = isImageLoaded;
	}

	public Bitmap getOwnerImage(){
		return OwnerImage;
	}
	public void setOwnerImage(Bitmap image){
		OwnerImage = image;
	}
	
	public String getImageUri() {
		return ImageUri;
	}
	public void setImageUri(String imageUri) {
		ImageUri = imageUri;
	}
	
	
}
