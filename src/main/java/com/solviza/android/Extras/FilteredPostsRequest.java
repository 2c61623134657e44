/*
 * Holds the parameters of a paged post query: person and caller ids, page size and number, a
 * minimum date, four bounds, a channel id and a single-day flag. The fields are public and the
 * accessors only read or write them, so both routes reach the same state; nothing is validated or
 * parsed.
 */
package com.solviza.android.Extras;

public class FilteredPostsRequest {

	/**
	 * Unset fields keep Java defaults: null for the strings, 0 for the page ints and false for
	 * SingleDay.
	 */
	public String PersonId;
	public String CallingPersonId;
	public int PageSize;
	public int PageNumber;
	/**
	 * The date and the bounds are kept as plain strings; no format or range is enforced here.
	 */
	public String MinimumDate;
	public String NorthBound;
	public String SouthBound;
	public String WestBound;
	public String EastBound;
	public String ChannelId;
	public boolean SingleDay;
	
	public String getPersonId() {
		return PersonId;
	}
	public void setPersonId(String personId) {
		PersonId = personId;
	}
	public String getCallingPersonId() {
		return CallingPersonId;
	}
	public void setCallingPersonId(String callingPersonId) {
		CallingPersonId = callingPersonId;
	}
	public int getPageSize() {
		return PageSize;
	}
	public void setPageSize(int pageSize) {
		PageSize = pageSize;
	}
	public int getPageNumber() {
		return PageNumber;
	}
	public void setPageNumber(int pageNumber) {
		PageNumber = pageNumber;
	}
	public String getMinimumDate() {
		return MinimumDate;
	}
	public void setMinimumDate(String minimumDate) {
		MinimumDate = minimumDate;
	}
	public String getNorthBound() {
		return NorthBound;
	}
	public void setNorthBound(String northBound) {
		NorthBound = northBound;
	}
	public String getSouthBound() {
		return SouthBound;
	}
	public void setSouthBound(String southBound) {
		SouthBound = southBound;
	}
	public String getWestBound() {
		return WestBound;
	}
	public void setWestBound(String westBound) {
		WestBound = westBound;
	}
	public String getEastBound() {
		return EastBound;
	}
	public void setEastBound(String eastBound) {
		EastBound = eastBound;
	}
	public String getChannelId() {
		return ChannelId;
	}
	public void setChannelId(String channelId) {
		ChannelId = channelId;
	}
	public boolean isSingleDay() {
		return SingleDay;
	}
	public void setSingleDay(boolean singleDay) {
		SingleDay = singleDay;
	}
	
}
