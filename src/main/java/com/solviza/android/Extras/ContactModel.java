/*
 * Holds one contact: full name, phone, phone type, contact type and id. toJSONString writes the
 * fields under the same keys that the JSONObject constructor reads back. Other constructors copy
 * fields from a FriendModel or a PostFriendModel, leaving ContactType at 0.
 */
package com.solviza.android.Extras;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactModel {

	/**
	 * ContactType starts at 0, which equals CONTACT_TYPE_INDIVIDUAL, whenever a constructor does
	 * not assign it.
	 */
	public static int CONTACT_TYPE_INDIVIDUAL = 0;
	public static int CONTACT_TYPE_GROUP = 1;
	
	private String FullName;
	private String Phone;
	private String PhoneType;
	private int ContactType;
	private long Id;
	
	@Override
	public String toString() {
		return "ContactModel [FullName=" + FullName + ", Phone=" + Phone + ", PhoneType=" + PhoneType + ", ContactType=" + ContactType + ", Id=" + Id + "]";
	}
	
	/**
	 * In org.json, putting a null value removes the key, so null string fields are missing from
	 * the output. Reading that output back then yields null for them, because has() returns false.
	 * A JSONException is only printed, and the fields written before it remain in the result.
	 */
	public String toJSONString()
	{
		JSONObject contactJSON = new JSONObject();
		
		try 
		{
			contactJSON.put("FullName", this.FullName);
			contactJSON.put("Phone", this.Phone);
			contactJSON.put("PhoneType", this.PhoneType);
			contactJSON.put("ContactType", this.ContactType);
			contactJSON.put("Id", this.Id);
		} 
		catch (JSONException e) { e.printStackTrace(); }
		
		return contactJSON.toString();
	}
	
	public ContactModel(String fullName, String phoneType, String phone, int contactType)
	{
		FullName = fullName;
		PhoneType = phoneType;
		Phone = phone;
		ContactType = contactType;
	}
	
	public ContactModel(String fullName, String phoneType, String phone, int contactType, long id)
	{
		this.FullName = fullName;
		this.PhoneType = phoneType;
		this.Phone = phone;
		this.ContactType = contactType;
		this.Id = id;
	}
	
	/**
	 * A null argument leaves every field at its default: null strings, type 0 and id 0. Missing
	 * keys give the same defaults. A failure partway through keeps the fields that were already
	 * read.
	 */
	public ContactModel(JSONObject contactJSON)
	{
		if(contactJSON != null)
		{
			try
			{
				this.FullName = (contactJSON.has("FullName"))? contactJSON.getString("FullName") : null;
				this.Phone = (contactJSON.has("Phone"))? contactJSON.getString("Phone") : null;
				this.PhoneType = (contactJSON.has("PhoneType"))? contactJSON.getString("PhoneType") : null;
				this.ContactType = (contactJSON.has("ContactType"))? contactJSON.getInt("ContactType") : 0;
				this.Id = (contactJSON.has("Id"))? contactJSON.getLong("Id") : 0L;
			}			
			catch (JSONException e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * ContactType is not copied and stays 0. Id comes from the friend's contact id.
	 */
	public ContactModel(FriendModel friend)
	{
		this.FullName = friend.getFullName();
		this.Phone = friend.getPhone();
		this.PhoneType = friend.getNumberType();
		this.Id = friend.getContactId();
	}
	
	/**
	 * Id is set to -1 here, unlike the 0 left by the empty constructor. ContactType stays 0.
	 */
	public ContactModel(PostFriendModel friend)
	{
		this.FullName = friend.getName();
		this.Phone = friend.getNumber();
		this.PhoneType = friend.getNumberType();
		this.Id = -1;
	}
	
	/**
	 * Delegates to the four-argument constructor, so Id remains 0.
	 */
	public ContactModel()
	{
		this(null, null, null, 0);
	}
	
	public String getFullName()
	{
		return FullName;
	}
	
	public String getPhoneType()
	{
		return PhoneType;
	}
	
	public String getPhone()
	{
		return Phone;
	}
	
	public int getContactType()
	{
		return ContactType;
	}
	
	public long getId()
	{
		return Id;
	}
	
	public void setFullName(String name)
	{
		FullName = name;
	}
	
	public void setPhoneType(String type)
	{
		PhoneType = type;
	}
	
	public void setPhone(String phone)
	{
		Phone = phone;
	}
	
	public void setContactType(int type)
	{
		ContactType = type;
	}
	
	public void setId(long id)
	{
		Id = id;
	}
}
