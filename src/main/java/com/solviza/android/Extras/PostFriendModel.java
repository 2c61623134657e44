/*
 * Holds an invitee's name, number, number type and optional email. The three-argument constructor
 * delegates with a null email, so getEmailAddress returns null for invitees created without one.
 */
package com.solviza.android.Extras;

/**
 * One invitee on the plan form.
 */
public class PostFriendModel {
	private String Name;
	private String Number;
	private String NumberType;
	private String EmailAddress;

	public PostFriendModel(String name, String number, String numberType) {
		this(name, number, numberType, null);
	}

	public PostFriendModel(String name, String number, String numberType, String emailAddress) {
		this.Name = name;
		this.Number = number;
		this.NumberType = numberType;
		this.EmailAddress = emailAddress;
	}

	public String getName() { return Name; }
	public String getNumber() { return Number; }
	public String getNumberType() { return NumberType; }
	public String getEmailAddress() { return EmailAddress; }
}
