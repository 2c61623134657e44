/*
 * Holds a profile's fields, set once in the constructor. The username and phone number are stored
 * without accessors, so readers get the names, city, state and school name.
 */
package com.solviza.android.Extras;

/**
 * A person's profile as shown on the profile and activity screens.
 */
public class PersonModel {
	private String UserName;
	private String FirstName;
	private String LastName;
	private String City;
	private String State;
	private String UniversityName;
	private String PhoneNumber;

	public PersonModel(String userName, String firstName, String lastName, String city, String state,
			String universityName, String phoneNumber) {
		this.UserName = userName;
		this.FirstName = firstName;
		this.LastName = lastName;
		this.City = city;
		this.State = state;
		this.UniversityName = universityName;
		this.PhoneNumber = phoneNumber;
	}

	public String getFirstName() { return FirstName; }
	public String getLastName() { return LastName; }
	public String getCity() { return City; }
	public String getState() { return State; }
	public String getUniversityName() { return UniversityName; }
}
