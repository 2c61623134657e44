/*
 * Holds one phone entry of a contact, with its display name, number, type, label and two ids, and
 * compares entries by name, number and type alone.
 */
package com.solviza.android.Extras;

public class SolvizaContact {
	private String displayName;
	private String phoneNumber;
	private int type;
	private String label;
	private Long dataId;
	private Long rawContactId;
	
	/**
	 * Leaves dataId null; use the six-argument form to set it.
	 */
	public SolvizaContact (String displayName, String phoneNumber, int type, String label, Long rawContactId) {
		this.displayName = displayName;
		this.phoneNumber = phoneNumber;
		this.type = type;
		this.label = label;
		this.rawContactId = rawContactId;
	}
	
	public SolvizaContact (String displayName, String phoneNumber, int type, String label, Long rawContactId, Long dataId) {
		this.displayName = displayName;
		this.phoneNumber = phoneNumber;
		this.type = type;
		this.label = label;
		this.dataId = dataId;
		this.rawContactId = rawContactId;
	}
	
	public void setDisplayName (String displayName) {
		this.displayName = displayName;
	}
	
	public void setPhoneNumber (String number) {
		this.phoneNumber = number;
	}
	
	public void setType (int type) {
		this.type = type;
	}
	
	public void setLabel (String label) {
		this.label = label;
	}
	
	public void setDataId (Long id) {
		this.dataId = id;
	}
	
	public void setRawContactId (Long id) {
		this.rawContactId = id;
	}
	
	public String getDisplayName () {
		return this.displayName;
	}
	
	public String getPhoneNumber () {
		return this.phoneNumber;
	}
	
	public int getType () {
		return this.type;
	}
	
	public String getLabel () {
		return this.label;
	}
	
	public Long getDataId () {
		return this.dataId;
	}
	
	public Long getRawContactId () {
		return this.rawContactId;
	}
	
	/**
	 * Two contacts are equal when display name, phone number and type match; label, dataId and
	 * rawContactId are ignored. It calls equals on this contact's name and number, so both must be
	 * non-null.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof SolvizaContact) {
			SolvizaContact contact = (SolvizaContact)other;
			return this.getDisplayName().equals(contact.getDisplayName()) && this.getPhoneNumber().equals(contact.getPhoneNumber()) && this.getType() == contact.getType();
		} else {
			return false;
		}
	}
	
	/**
	 * Joins all six fields with commas in the order name, number, type, label, rawContactId,
	 * dataId; null fields appear as the text null.
	 */
	@Override
	public String toString () {
		return this.displayName + ", " + this.phoneNumber + ", " + this.type + ", " + this.label + ", " + this.rawContactId + ", " + this.dataId;
	}
}
