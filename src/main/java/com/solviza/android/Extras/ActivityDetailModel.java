/*
 * Data holder for one activity's details: start and end times, a place, plain and HTML
 * descriptions, owner fields, status strings, four invitee lists, an expiry flag, a ticketing URL
 * and an image URI. All three constructors take the same eighteen leading arguments. They differ
 * only in whether TicketingUrl and IsSuggested come from arguments or from the defaults "" and
 * false. EndDateTime, HasTime and ImageUri are never set by a constructor and change only through
 * their setters. Counts such as JoinedCount and Going are kept as strings, so callers parse them
 * when they need numbers.
 */
package com.solviza.android.Extras;

import java.util.ArrayList;

public class ActivityDetailModel {

	private String StartDateTime;
	private String EndDateTime;
	/**
	 * Starts true and stays true unless setHasTime(false) is called, because no constructor
	 * touches it.
	 */
	private boolean HasTime = true;
	private PlaceModel Place;
	private String Description;
	private String DescriptionHtml;
	private String OwnerImageRelativeUrl;
	private String OwnerFirstName;
	private String OwnerLastName;
	private String OwnerPersonId;
	private String Going;
	private String Title;
	private String JoinedCount;
	private String Id;
	private String PostStatus;
	/**
	 * A boxed Boolean, so it can be null. getIsExpired then returns null, and unboxing that result
	 * into a boolean throws a NullPointerException.
	 */
	private Boolean IsExpired;
	/**
	 * The four invitee lists are stored as passed and returned by the getters as the same objects.
	 * A change made through one reference is seen by every holder of the model.
	 */
	private ArrayList<InviteeModel> CheckedInUsers;
	private ArrayList<InviteeModel> InvitedUsers;
	private ArrayList<InviteeModel> GoingUsers;
	private ArrayList<InviteeModel> NotGoingUsers;
	/**
	 * Defaults to "". The two longer constructors overwrite it with their argument, which may be
	 * null.
	 */
	private String TicketingUrl = "";
	/**
	 * Set only by constructors and read through getSuggestedMode. No setter exists, so it stays
	 * fixed after construction.
	 */
	private boolean IsSuggested;
	/**
	 * Null until setImageUri is called.
	 */
	private String ImageUri = null;

	/**
	 * Leaves TicketingUrl at "" and IsSuggested at false.
	 */
	public ActivityDetailModel(String startDateTime, PlaceModel place, String description,
			String descriptionHtml, String ownerImageRelativeUrl, String ownerFirstName, String ownerLastName, String ownerPersonId, String going, String title, String joinedCount, String id, ArrayList<InviteeModel> checkedInUsers, ArrayList<InviteeModel> invitedUsers, ArrayList<InviteeModel> goingUsers, ArrayList<InviteeModel> notGoingUsers, String postStatus, Boolean isExpired) {
		super();
		StartDateTime = startDateTime;
		Place = place;
		Description = description;
		DescriptionHtml = descriptionHtml;
		this.OwnerImageRelativeUrl = ownerImageRelativeUrl;
		this.OwnerFirstName = ownerFirstName;
		this.OwnerLastName = ownerLastName;
		this.OwnerPersonId = ownerPersonId;
		this.Going = going;
		this.Title = title;
		this.JoinedCount = joinedCount;
		this.Id = id;
		this.CheckedInUsers = checkedInUsers;
		this.InvitedUsers = invitedUsers;
		this.GoingUsers = goingUsers;
		this.NotGoingUsers = notGoingUsers;
		this.PostStatus = postStatus;
		this.IsExpired = isExpired;
		TicketingUrl = "";
		IsSuggested = false;
	}
	
	/**
	 * Same as the first constructor but stores ticketingUrl as given. IsSuggested stays false.
	 */
	public ActivityDetailModel(String startDateTime, PlaceModel place, String description,
			String descriptionHtml, String ownerImageRelativeUrl, String ownerFirstName, String ownerLastName, String ownerPersonId, String going, String title, String joinedCount, String id, ArrayList<InviteeModel> checkedInUsers, ArrayList<InviteeModel> invitedUsers, ArrayList<InviteeModel> goingUsers, ArrayList<InviteeModel> notGoingUsers, String postStatus, Boolean isExpired, String ticketingUrl) {
		super();
		StartDateTime = startDateTime;
		Place = place;
		Description = description;
		DescriptionHtml = descriptionHtml;
		this.OwnerImageRelativeUrl = ownerImageRelativeUrl;
		this.OwnerFirstName = ownerFirstName;
		this.OwnerLastName = ownerLastName;
		this.OwnerPersonId = ownerPersonId;
		this.Going = going;
		this.Title = title;
		this.JoinedCount = joinedCount;
		this.Id = id;
		this.CheckedInUsers = checkedInUsers;
		this.InvitedUsers = invitedUsers;
		this.GoingUsers = goingUsers;
		this.NotGoingUsers = notGoingUsers;
		this.PostStatus = postStatus;
		this.IsExpired = isExpired;
		TicketingUrl = ticketingUrl;
		IsSuggested = false;
	}
	
	/**
	 * The only constructor that can make IsSuggested true.
	 */
	public ActivityDetailModel(String startDateTime, PlaceModel place, String description,
			String descriptionHtml, String ownerImageRelativeUrl, String ownerFirstName, String ownerLastName, String ownerPersonId, String going, String title, String joinedCount, String id, ArrayList<InviteeModel> checkedInUsers, ArrayList<InviteeModel> invitedUsers, ArrayList<InviteeModel> goingUsers, ArrayList<InviteeModel> notGoingUsers, String postStatus, Boolean isExpired, String ticketingUrl, boolean isSuggested) {
		super();
		StartDateTime = startDateTime;
		Place = place;
		Description = description;
		DescriptionHtml = descriptionHtml;
		this.OwnerImageRelativeUrl = ownerImageRelativeUrl;
		this.OwnerFirstName = ownerFirstName;
		this.OwnerLastName = ownerLastName;
		this.OwnerPersonId = ownerPersonId;
		this.Going = going;
		this.Title = title;
		this.JoinedCount = joinedCount;
		this.Id = id;
		this.CheckedInUsers = checkedInUsers;
		this.InvitedUsers = invitedUsers;
		this.GoingUsers = goingUsers;
		this.NotGoingUsers = notGoingUsers;
		this.PostStatus = postStatus;
		this.IsExpired = isExpired;
		TicketingUrl = ticketingUrl;
		IsSuggested = isSuggested;
	}
	
	public String getStartDateTime() {
		return StartDateTime;
	}
	public void setStartDateTime(String startDateTime) {
		StartDateTime = startDateTime;
	}

	/**
	 * Returns null unless setEndDateTime has been called, since no constructor assigns
	 * EndDateTime.
	 */
	public String getEndDateTime()
	{
		return EndDateTime;
	}

	public void setEndDateTime(String endDateTime)
	{
		EndDateTime = endDateTime;
	}

	public boolean getHasTime()
	{
		return HasTime;
	}

	public void setHasTime(boolean hasTime)
	{
		HasTime = hasTime;
	}

	public PlaceModel getPlace() {
		return Place;
	}
	public void setPlace(PlaceModel place) {
		Place = place;
	}

	public String getDescription() {
		return Description;
	}
	public String getDescriptionHtml() {
		return DescriptionHtml;
	}
	public void setDescription(String description) {
		Description = description;
	}
	
	public void setDescriptionHtml(String descriptionHtml) {
		DescriptionHtml = descriptionHtml;
	}
	/**
	 * @return the ownerImageRelativeUrl
	 */
	public String getOwnerImageRelativeUrl() {
		return OwnerImageRelativeUrl;
	}
	/**
	 * @param ownerImageRelativeUrl the ownerImageRelativeUrl to set
	 */
	public void setOwnerImageRelativeUrl(String ownerImageRelativeUrl) {
		this.OwnerImageRelativeUrl = ownerImageRelativeUrl;
	}
	/**
	 * @return the ownerFirstName
	 */
	public String getOwnerFirstName() {
		return OwnerFirstName;
	}
	/**
	 * @param ownerFirstName the ownerFirstName to set
	 */
	public void setOwnerFirstName(String ownerFirstName) {
		this.OwnerFirstName = ownerFirstName;
	}
	/**
	 * @return the ownerLastName
	 */
	public String getOwnerLastName() {
		return OwnerLastName;
	}
	/**
	 * @param ownerLastName the ownerLastName to set
	 */
	public void setOwnerLastName(String ownerLastName) {
		this.OwnerLastName = ownerLastName;
	}
	/**
	 * @return the ownerPersonId
	 */
	public String getOwnerPersonId() {
		return OwnerPersonId;
	}
	/**
	 * @param ownerPersonId the ownerPersonId to set
	 */
	public void setOwnerPersonId(String ownerPersonId) {
		this.OwnerPersonId = ownerPersonId;
	}
	
	/**
	 * @return the Going
	 */
	public String getGoing() {
		return Going;
	}
	/**
	 * @param going the Going to set
	 */
	public void setGoing(String going) {
		this.Going = going;
	}
	/**
	 * @return the Title
	 */
	public String getTitle() {
		return Title;
	}
	/**
	 * @param title the Title to set
	 */
	public void setTitle(String title) {
		this.Title = title;
	}
	
	/**
	 * Returned as the stored string. Empty or non-numeric values are passed through unchanged.
	 */
	public String getJoinedCount() {
		return JoinedCount;
	}
	public void setJoinedCount(String joinedCount) {
		this.JoinedCount = joinedCount;
	}
	public String getId() {
		return Id;
	}
	public void setId(String id) {
		this.Id = id;
	}
	/**
	 * Returns the live list, not a copy, so adding to it changes this model's state.
	 */
	public ArrayList<InviteeModel> getCheckedInUsers() {
		return CheckedInUsers;
	}
	public void setCheckedInUsers(ArrayList<InviteeModel> checkedInUsers) {
		CheckedInUsers = checkedInUsers;
	}
	public ArrayList<InviteeModel> getInvitedUsers() {
		return InvitedUsers;
	}
	public void setInvitedUsers(ArrayList<InviteeModel> invitedUsers) {
		InvitedUsers = invitedUsers;
	}
	public ArrayList<InviteeModel> getGoingUsers() {
		return GoingUsers;
	}
	public void setGoingUsers(ArrayList<InviteeModel> goingUsers) {
		GoingUsers = goingUsers;
	}
	public ArrayList<InviteeModel> getNotGoingUsers() {
		return NotGoingUsers;
	}
	public void setNotGoingUsers(ArrayList<InviteeModel> notGoingUsers) {
		NotGoingUsers = notGoingUsers;
	}
	public String getPostStatus() {
		return PostStatus;
	}
	public void setPostStatus(String postStatus) {
		PostStatus = postStatus;
	}
	/**
	 * May return null, so callers should compare with Boolean.TRUE rather than unbox the result.
	 */
	public Boolean getIsExpired() {
		return IsExpired;
	}
	public void setIsExpired(Boolean isExpired) {
		IsExpired = isExpired;
	}
	
	public String getTicketingUrl()
	{
		return TicketingUrl;
	}
	public void setTicketingUrl(String ticketingUrl)
	{
		TicketingUrl = ticketingUrl;
	}
	
	public String getImageUri()
	{
		return ImageUri;
	}
	public void setImageUri(String imageUri)
	{
		ImageUri = imageUri;
	}
	
	/**
	 * The only way to read IsSuggested. It returns the value the constructor fixed, false unless
	 * the twenty-argument constructor was used.
	 */
	public boolean getSuggestedMode()
	{
		return IsSuggested;
	}
	
}
