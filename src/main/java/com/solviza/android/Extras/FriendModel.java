/*
 * Carries a contact's full, first and last names, one phone number with its type label, an email
 * address and the contact id, all as given to the constructor. The first and last names have no
 * getters.
 */
package com.solviza.android.Extras;

/**
 * A member of a local group, backed by a phone-book contact.
 */
public class FriendModel {
	private String FullName;
	private String FirstName;
	private String LastName;
	private String Phone;
	private String NumberType;
	private String EmailAddress;
	private long ContactId;

	public FriendModel(String fullName, String firstName, String lastName, String phone, String numberType,
			String emailAddress, long contactId) {
		this.FullName = fullName;
		this.FirstName = firstName;
		this.LastName = lastName;
		this.Phone = phone;
		this.NumberType = numberType;
		this.EmailAddress = emailAddress;
		this.ContactId = contactId;
	}

	public String getFullName() { return FullName; }
	public String getPhone() { return Phone; }
	public String getNumberType() { return NumberType; }
	public String getEmailAddress() { return EmailAddress; }
	public long getContactId() { return ContactId; }
}
